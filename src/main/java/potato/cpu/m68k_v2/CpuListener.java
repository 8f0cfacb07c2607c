package potato.cpu.m68k_v2;

/**
 * Observer of the 68000 core.
 */
public interface CpuListener
{
}
