package potato.soundchip;

import java.util.Arrays;

import potato.system.sound.SoundChip;

/**
 * The Game Boy sound: two square channels (the first with a frequency sweep), a wave channel and a
 * noise channel. Registers are the low byte of 0xFF10-0xFF3F. Each channel's registers start at
 * 0x10 + 5 * channel. The frame sequencer (length, sweep, envelope) runs with the samples, so the
 * writes of a frame all take effect at its start.
 */
public final class GameBoySound extends SoundChip
{
    // square duty patterns, 8 steps each, first step in bit 7
    private static final int[] DUTY = { 0x01, 0x81, 0x87, 0x7E };
    // bits that read back as 1, 0x10-0x26
    private static final int[] READ_MASK = { 0x80, 0x3F, 0x00, 0xFF, 0xBF, 0xFF, 0x3F, 0x00, 0xFF, 0xBF,
        0x7F, 0xFF, 0x9F, 0xFF, 0xBF, 0xFF, 0xFF, 0x00, 0x00, 0xBF, 0x00, 0x00, 0x70 };

    /**
     * Indexed by the low byte of the register address. 0x30-0x3F hold wave RAM: 32 four-bit
     * samples, two per byte, high nibble first.
     */
    private final int[] regs = new int[0x40];
    private final boolean[] on = new boolean[4];
    private final int[] length = new int[4], volume = new int[4], envTimer = new int[4];
    // position in each channel's waveform, in steps (noise: steps not yet taken)
    private final double[] phase = new double[4];
    /**
     * shadow is channel 1's frequency as the sweep sees it. step is the frame sequencer position,
     * 0-7.
     */
    private int lfsr, shadow, sweepTimer, step;
    private boolean sweepOn;
    /**
     * Fraction of a 512 Hz sequencer step built up since the last clock.
     */
    private double sequencer;

    public GameBoySound()
    {
        reset();
    }

    /** Power on with the master volume and panning the boot ROM leaves; all channels off. */
    public void reset()
    {
        Arrays.fill(regs, 0);
        Arrays.fill(on, false);
        Arrays.fill(length, 0);
        // Master volume 7 on both sides, the panning of 0xF3, and the power bit set so that
        // register writes take effect.
        regs[0x24] = 0x77;
        regs[0x25] = 0xF3;
        regs[0x26] = 0x80;
        step = 0;
        sequencer = 0;
    }

    public int readRegister(int reg)
    {
        if (reg == 0x26)
        {
            // Bits 4-6 always read as 1. Bits 0-3 report which channels are playing, not what was
            // written.
            int status = regs[0x26] | 0x70;
            for (int ch = 0; ch < 4; ch++)
                status |= on[ch] ? 1 << ch : 0;
            return status;
        }
        // Registers from 0x27 up, including wave RAM, read back unmasked.
        return reg < 0x26 ? regs[reg] | READ_MASK[reg - 0x10] : regs[reg];
    }

    public void writeRegister(int reg, int value)
    {
        // wave RAM is written even with the power off; the other registers only with it on
        if (reg >= 0x30)
        {
            regs[reg] = value;
            return;
        }
        if (reg == 0x26)
        {
            if ((value & 0x80) == 0)
            {
                // Power-off clears 0x10-0x2F but keeps wave RAM. 0x26 itself is stored below.
                Arrays.fill(regs, 0x10, 0x30, 0);
                Arrays.fill(on, false);
            }
            regs[0x26] = value & 0x80;
            return;
        }
        // With the power off the write is dropped entirely, so it can neither set a register nor
        // trigger a channel.
        if ((regs[0x26] & 0x80) == 0)
            return;
        regs[reg] = value;
        // 0x10-0x23 map to channels 0-3. From 0x24 up ch is 4 or more and the value is only
        // stored.
        int ch = (reg - 0x10) / 5;
        if (ch > 3)
            return;
        int base = 0x10 + ch * 5;
        if (reg == base + 1)
            length[ch] = ch == 2 ? 256 - value : 64 - (value & 0x3F);
        if (reg == base + 4 && (value & 0x80) != 0)
            trigger(ch);
        // This check runs after the trigger, so a trigger with the DAC off does not leave the
        // channel playing.
        if (!dacOn(ch))
            on[ch] = false;
    }

    private boolean dacOn(int ch)
    {
        // The wave DAC is bit 7 of 0x1A. For the other channels the DAC is on while the initial
        // volume or the envelope direction bit is non-zero.
        return ch == 2 ? (regs[0x1A] & 0x80) != 0 : (regs[0x12 + ch * 5] & 0xF8) != 0;
    }

    private int frequency(int ch)
    {
        // 11 bits, 0-2047: the low byte from NRx3 and bits 0-2 of NRx4.
        return regs[0x13 + ch * 5] | (regs[0x14 + ch * 5] & 7) << 8;
    }

    private void trigger(int ch)
    {
        int envelope = regs[0x12 + ch * 5];
        on[ch] = true;
        // A length of 0 reloads to the full length on trigger.
        if (length[ch] == 0)
            length[ch] = ch == 2 ? 256 : 64;
        volume[ch] = envelope >> 4;
        envTimer[ch] = envelope & 7;
        phase[ch] = 0;
        if (ch == 3)
            lfsr = 0x7FFF;
        if (ch == 0)
        {
            shadow = frequency(0);
            sweepTimer = sweepPeriod();
            sweepOn = (regs[0x10] & 0x77) != 0;
            // A non-zero shift runs the first calculation now, so an overflow stops the channel at
            // the trigger itself.
            if ((regs[0x10] & 7) != 0)
                sweep(false);
        }
    }

    private int sweepPeriod()
    {
        int period = (regs[0x10] >> 4) & 7;
        return period == 0 ? 8 : period;
    }

    /** Computes the next sweep frequency: past 2047 it stops channel 1, else store keeps it. */
    private void sweep(boolean store)
    {
        // For example, shadow 1024 with shift 1 gives delta 512, so next is 1536 when adding and
        // 512 when subtracting.
        int delta = shadow >> (regs[0x10] & 7);
        int next = (regs[0x10] & 8) != 0 ? shadow - delta : shadow + delta;
        if (next > 2047)
            on[0] = false;
        else if (store && (regs[0x10] & 7) != 0)
        {
            shadow = next;
            regs[0x13] = next & 0xFF;
            regs[0x14] = (regs[0x14] & ~7) | next >> 8;
            // The second calculation is not stored. It can only stop the channel if the following
            // value would pass 2047.
            sweep(false);
        }
    }

    /** One 512 Hz step: length on even steps, sweep on 2 and 6, envelope on 7. */
    private void clockSequencer()
    {
        for (int ch = 0; ch < 4; ch++)
        {
            // Length counts only while NRx4 bit 6 is set. A length already at 0 stays at 0 and
            // does not stop the channel again.
            if ((step & 1) == 0 && (regs[0x14 + ch * 5] & 0x40) != 0 && length[ch] > 0 && --length[ch] == 0)
                on[ch] = false;
            int envelope = regs[0x12 + ch * 5];
            // The wave channel has no envelope, and an envelope period of 0 never steps.
            if (step == 7 && ch != 2 && (envelope & 7) != 0 && --envTimer[ch] <= 0)
            {
                envTimer[ch] = envelope & 7;
                int v = volume[ch] + ((envelope & 8) != 0 ? 1 : -1);
                // A step that would leave 0-15 is dropped, so the volume holds at its end.
                if (v >= 0 && v <= 15)
                    volume[ch] = v;
            }
        }
        // (step & 3) == 2 holds only on steps 2 and 6.
        if ((step & 3) == 2 && sweepOn && --sweepTimer <= 0)
        {
            sweepTimer = sweepPeriod();
            if ((regs[0x10] & 0x70) != 0)
                sweep(true);
        }
        step = (step + 1) & 7;
    }

    /** Advances a channel by one sample and returns its level, -15..15. */
    private int output(int ch)
    {
        if (!on[ch])
            return 0;
        if (ch == 3)
        {
            int r = regs[0x22] & 7;
            // The noise shifts 524288 / r / 2^(s+1) times a second, with r = 0 taken as 0.5. For
            // example, r = 1 and s = 0 give 262144.
            phase[3] += 524288.0 / (r == 0 ? 0.5 : r) / (2 << (regs[0x22] >> 4)) / sampleRate;
            for (; phase[3] >= 1; phase[3]--)
            {
                // The XOR of bits 0 and 1 enters bit 14. In 7-bit mode (0x22 bit 3) it also
                // replaces bit 6.
                int bit = (lfsr ^ lfsr >> 1) & 1;
                lfsr = lfsr >> 1 | bit << 14;
                if ((regs[0x22] & 8) != 0)
                    lfsr = (lfsr & ~0x40) | bit << 6;
            }
            return (lfsr & 1) == 0 ? volume[3] : -volume[3];
        }
        // steps per second: 8 per square period, 32 per wave period
        double rate = (ch == 2 ? 2097152.0 : 1048576.0) / (2048 - frequency(ch));
        // For example, frequency 1792 on a square channel gives 1048576 / 256 = 4096 steps a
        // second, a 512 Hz tone.
        phase[ch] = (phase[ch] + rate / sampleRate) % (ch == 2 ? 32 : 8);
        int pos = (int) phase[ch];
        if (ch == 2)
        {
            int shift = (regs[0x1C] >> 5) & 3;
            int sample = (regs[0x30 + pos / 2] >> ((pos & 1) == 0 ? 4 : 0)) & 0xF;
            // Samples 0-15 become the odd levels -15..15. Shifts 1, 2 and 3 give full, half and
            // quarter level; shift 0 mutes.
            return shift == 0 ? 0 : (sample * 2 - 15) >> (shift - 1);
        }
        return (DUTY[regs[0x11 + ch * 5] >> 6] >> (7 - pos) & 1) != 0 ? volume[ch] : -volume[ch];
    }

    @Override
    public void update()
    {
        int n = beginFrame();
        for (int i = 0; i < n; i++)
        {
            // The sequencer is clocked before the channels, so length, sweep and envelope changes
            // apply to this same sample.
            sequencer += 512.0 / sampleRate;
            if (sequencer >= 1)
            {
                sequencer -= 1;
                clockSequencer();
            }
            int left = 0, right = 0;
            for (int ch = 0; ch < 4; ch++)
            {
                int out = output(ch);
                // NR51 bits 4-7 send channels 0-3 left, and bits 0-3 send them right.
                left += (regs[0x25] & 0x10 << ch) != 0 ? out : 0;
                right += (regs[0x25] & 1 << ch) != 0 ? out : 0;
            }
            // NR50 volumes 0-7 scale 1-8; four channels at 15 and volume 8 give 15360
            mixSample(i, left * (((regs[0x24] >> 4) & 7) + 1) * 32, right * ((regs[0x24] & 7) + 1) * 32);
        }
    }
}
