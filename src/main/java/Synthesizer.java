/**
 * Two-channel wavetable sound synthesizer.
 *
 * Generates audio samples using timing-based synthesis:
 * - Two channels with individual fixed-point timing counters
 * - Wavetable lookup for waveform shape
 * - Two amplitude tables indexed by the sound register byte
 *
 * The synthesizer maintains 624 samples per frame and packs them into 8-bit samples.
 */
public final class Synthesizer {
    // Synthesis buffers
    public short[] channel0Output;  // Channel 0 output
    public short[] channel1Output;  // Channel 1 output
    public short[] output;          // Amplitude table output
    public byte[] packed;      // Final 8-bit packed samples
    // Amplitude lookup tables
    public short[] linearTable = new short[256];    // Amplitude, only when bit 0x80 is set
    public short[] expTable = new short[256];       // Amplitude, ignoring bit 0x80
    public CircularBuffer soundQueue;        // Input from sound CPU
    public int channel0Pitch = 0;
    public int channel1Pitch = 0;
    public TimingState[] channels; // Channel timing state
    public boolean usePrimary = false; // Selects linearTable over expTable
    // Reference to CPU
    public Cpu6502 memory;
    public int lastChannel0Pitch;
    public int lastChannel1Pitch;

    // Sound chip registers
    public int channel0Mode = 0;   // Channel 0 pitch mode
    public int channel1Mode = 0;   // Channel 1 mode and wavetable select (bit 0x20)
    public int volume = 0;         // Scaled by 1/8

    public Synthesizer(Cpu6502 cpu) {
        this.memory = cpu;
    }

    /**
     * Write current sample to output buffer
     */
    public final void writeSample(int sampleIndex) {
        usePrimary = true; // Always selects the primary table
        output[sampleIndex] = usePrimary ? linearTable[memory.memory[0xFF11]]
                : expTable[memory.memory[0xFF11]];
    }

    /**
     * Build amplitude lookup tables
     * 
     * amplitude = min(address & 0xF, 8.0) * 0.125
     * value = 65535.0 * amplitude when (address & 0x30) == 0x30,
     * otherwise 32767.0 * amplitude; zero when (address & 0x30) == 0;
     * at most 32767, the largest short
     * 
     * linearTable additionally requires bit 0x80 to be set
     */
    private void buildTables() {
        // Build linear table
        for (int address = 0; address < 256; address++) {
            float amplitude;
            if ((address & 0x80) != 0 && (address & 0x30) != 0) {
                amplitude = address & 0xF;
                if (amplitude > 8.0f) amplitude = 8.0f;
                amplitude = amplitude * 0.125f;
                // Example: address 0x15 gives 5 * 0.125 * 32767, stored as 20479; low nibbles 8 to
                // 15 all clamp to full scale, and with both 0x30 bits so do nibbles 4 to 15.
                amplitude = (((address & 0x30)) == 0x30) ? (65535.0f * amplitude) : (32767.0f * amplitude);
            } else {
                amplitude = 0;
            }
            linearTable[address] = (short) Math.min(amplitude, 32767.0f);
        }

        // Build exponential table
        for (int address = 0; address < 256; address++) {
            float amplitude;
            // Same formula as the linear table but without the 0x80 condition, so the two tables
            // differ only where bit 0x80 is clear.
            if ((address & 0x30) != 0) {
                amplitude = address & 0xF;
                if (amplitude > 8.0f) amplitude = 8.0f;
                amplitude = amplitude * 0.125f;
                amplitude = (((address & 0x30)) == 0x30) ? (65535.0f * amplitude) : (32767.0f * amplitude);
            } else {
                amplitude = 0;
            }
            expTable[address] = (short) Math.min(amplitude, 32767.0f);
        }
    }

    /**
     * Normalize wavetable data to 0-255 range
     */
    private static void normalizeTables() {
        // Find min/max of wavetable C
        int minC = 255, maxC = 0;
        for (int i = 0; i < WaveTables.wavetableC.length; i++) {
            if (WaveTables.wavetableC[i] < minC) minC = WaveTables.wavetableC[i];
            if (WaveTables.wavetableC[i] > maxC) maxC = WaveTables.wavetableC[i];
        }

        // Normalize wavetable C
        float scaleC = 255.0f / (maxC - minC);
        for (int i = 0; i < WaveTables.wavetableC.length; i++) {
            float val = WaveTables.wavetableC[i] - minC;
            WaveTables.wavetableC[i] = (short) (val * scaleC);
        }

        // Find min/max of wavetable A, starting from the range of wavetable C
        int minA = minC, maxA = maxC;
        for (int i = 0; i < 286; i++) {
            if (WaveTables.wavetableA[i] < minA) minA = WaveTables.wavetableA[i];
            if (WaveTables.wavetableA[i] > maxA) maxA = WaveTables.wavetableA[i];
        }

        // Normalize wavetable A
        float scaleA = 255.0f / (maxA - minA);
        for (int i = 0; i < 286; i++) {
            float val = WaveTables.wavetableA[i] - minA;
            WaveTables.wavetableA[i] = (int) (val * scaleA);
        }
    }

    public final void initialize() {
        channel0Output = new short[624];
        channel1Output = new short[624];
        output = new short[624];
        packed = new byte[624];

        // Initialize channel timing
        channels = new TimingState[2];
        channels[0] = new TimingState();
        channels[1] = new TimingState();

        channels[0].position = 0;
        // 0x10000 is a step of exactly one table entry per sample in 16.16 fixed point.
        channels[0].step = 0x10000;
        channels[1].position = 0;
        channels[1].step = 0x10000;

        buildTables();
        normalizeTables();

        // Clear output
        for (int i = 0; i < 624; i++) {
            output[i] = 0;
        }
    }

    /**
     * Convert pitch register to frequency.
     */
    private static float periodToRate(int pitch, int channel) {
        // A zero return is treated by callers as silence: no sample is written and the channel's
        // counter is left unchanged.
        if (pitch >= 0x3f8) return 0.0f;
        if (channel == 1) {
            if (pitch >= 0x3fe) return 0.0f;
        } else {
            if (pitch >= 0x3f8) return 0.0f;
        }

        float baseFreq = 111840.45f;

        // Pitch counts up toward 0x400, so higher values mean higher frequencies; 0x300 gives
        // 111840.45 / 256, about 436.9. The early returns keep the divisor at least 9.
        return baseFreq / (0x400 - pitch);
    }

    /**
     * Core synthesis function - generates one sample at index i
     */
    public final void synthesize(int i) {
        // volume 4 gives half volume, 8 full volume.
        float vol0 = volume / 8.0f;  // Primary volume
        // Check for mute mode
        if ((memory.memory[0xFF11] & 128) != 0) {
            channel0Output[i] = 0;
            channel1Output[i] = 0;
            return;
        }

        // Initialize output
        channel0Output[i] = channel1Output[i] = 0;

        // ===== Channel 0 =====
        // Use wavetable B (286 samples) with pitch from channel0Pitch
        channels[0].tableLength = 0x11e; // 286 entries
        channels[0].samples = WaveTables.wavetableB;
        int pitch0 = channel0Pitch;
        if (pitch0 != lastChannel0Pitch) {
            lastChannel0Pitch = pitch0;
        }
        // Channel 0 timing
        if (channel0Mode != 0) {
            // Mode: calculate sample index from pitch
            float freq = periodToRate(pitch0, 0);
            if (freq != 0.0f) {
                // The step reduces to freq / 109.239 table entries per sample in 16.16 fixed
                // point, whatever tableLength is; freq 436.88 gives about 4.0, so step is
                // about 262,100.
                float samplesPerPass = (109.239f / freq) * channels[0].tableLength;
                float entriesPerSample = channels[0].tableLength / samplesPerPass;
                channels[0].step = (int) (entriesPerSample * 65536.0f);
                channels[0].position += channels[0].step;
                // Wraps the index back into the table so the waveform loops; the upper 16 bits of
                // position are the table index and the lower 16 bits the fraction.
                while ((channels[0].position >> 16) >= channels[0].tableLength) {
                    channels[0].position -= channels[0].tableLength << 16;
                }
                channel0Output[i] = (short) (channels[0].samples[(int) (channels[0].position >> 16)] * vol0);
            }
        } else {
            // Normal: iterate through wavetable
            if (channels[0].step != 0) {
                channels[0].position += channels[0].step;
                if ((channels[0].position >> 16) < channels[0].tableLength) {
                    channel0Output[i] = (short) (channels[0].samples[(int) (channels[0].position >> 16)] * vol0);
                } else {
                    channels[0].step = 0;
                    channels[0].position = 0;
                }
            } else {
                channels[0].position = 0;
            }
        }

        // ===== Channel 1 =====
        // Bit 0x20 of channel1Mode selects wavetable B vs C
        if ((channel1Mode & 0x20) != 0) {
            // Use wavetable B - same as channel 0
            channels[1].tableLength = WaveTables.wavetableB.length;
            channels[1].samples = WaveTables.wavetableB;
        } else {
            // Use wavetable C
            channels[1].tableLength = WaveTables.wavetableC.length;
            channels[1].samples = WaveTables.wavetableC;
        }
        int pitch1 = channel1Pitch;
        if (pitch1 != lastChannel1Pitch) {
            lastChannel1Pitch = pitch1;
        }
        // Channel 1 timing
        if (channel1Mode != 0) {
            // Mode: calculate sample index from pitch
            float freq = periodToRate(pitch1, (channels[1].tableLength == WaveTables.wavetableB.length) ? 1 : 0);
            if (freq != 0.0f) {
                float samplesPerPass = (109.239f / freq) * channels[1].tableLength;
                float entriesPerSample = channels[1].tableLength / samplesPerPass;
                channels[1].step = (int) (entriesPerSample * 65536.0f);
                channels[1].position += channels[1].step;
                while ((channels[1].position >> 16) >= channels[1].tableLength) {
                    channels[1].position -= channels[1].tableLength << 16;
                }
                channel1Output[i] = (short) (channels[1].samples[(int) (channels[1].position >> 16)] * vol0);
            }
        } else {
            // Normal: iterate through wavetable
            if ((channel1Mode & 0x20) != 0) {
                // Use wavetable B - same as channel 0
                if (channels[1].step != 0) {
                    channels[1].position += channels[1].step;
                    if ((channels[1].position >> 16) < channels[1].tableLength) {
                        channel1Output[i] = (short) (channels[1].samples[(int) (channels[1].position >> 16)] * vol0);
                    } else {
                        channels[1].step = 0;
                        channels[1].position = 0;
                    }
                } else {
                    channels[1].position = 0;
                }
            } else {
                // Wavetable C does not advance here
                channels[1].position = 0;
            }
        }
    }

    /**
     * Pack samples into final output with channel mixing
     */
    public final void pack() {
        int outIndex = 0;
        for (int i = 0; i < 624; i++) {
            int channel0 = channel0Output[i];
            int channel1 = channel1Output[i];
            // Both channels are weighted by 256 and the amplitude table output by 1, then the sum
            // is divided by 3; channel 0 at 100, channel 1 at 50 and output 0 give 38400 / 3 =
            // 12800, packed as 50.
            int combined = (channel0 + channel1) << 8;
            combined += output[i];
            combined /= 3;
            // Keeps bits 8 to 15 of the mix.
            packed[outIndex++] = (byte) (combined >> 8);
        }
    }
}
