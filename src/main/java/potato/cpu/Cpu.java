package potato.cpu;

/**
 * A processor of a driver. Drivers keep their CPUs with addCpu, so that a saved state holds them.
 */
public interface Cpu
{
}
