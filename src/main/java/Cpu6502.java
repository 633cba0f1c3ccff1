/**
 * Emulates a 6502-style processor over a 64K int array, with a 32K rom bank that can be switched
 * over 0x8000 to 0xFFFF. executeInstruction fetches one opcode and hands it to a handler, which
 * decodes the addressing mode, updates A, X, Y, the status flags or memory, and stores the
 * instruction's cost in remainingCycles. Data reads go through readMemory, which has register side
 * effects. Opcode and operand fetches use fetchByte and fetchWord, and pointer reads use readWord;
 * these three read rom directly while it is mapped. Instruction stores go through writeIoRegister,
 * which drives three 16-bit timers, pad polling, audio counters and rom mapping, and copies many
 * registers into rom. PC stays 0 after construction until reset() loads it from the vector at
 * 0xFFFC.
 */
public final class Cpu6502 {

    /**
     * Pad input bytes. pollPadInput ANDs entries 1 to 10 together, chosen by the byte at 0xFD30
     * and the joy flags. The constructor sets entries 0 to 10 to 0xFF, so a pad bit reads as clear
     * only when some entry clears it.
     */
    public int[] padBits = new int[13];
    public int pendingInterrupt;
    /**
     * When non-zero, pollPadInput also ANDs in padBits[9], but only if bit 2 of the byte written
     * to 0xFF08 is clear.
     */
    public int joy1Enabled = 0;
    /**
     * When non-zero, pollPadInput also ANDs in padBits[10], but only if bit 1 of the byte written
     * to 0xFF08 is clear.
     */
    public int joy2Enabled = 0;
    /**
     * Set to 20 on each write to 0xFF0E or 0xFF12.
     */
    public int audioTimer1 = 0;
    /**
     * Set to 20 on each write to 0xFF0F or 0xFF10.
     */
    public int audioTimer2 = 0;
    /**
     * Set to 20 on each write to 0xFF11.
     */
    public int audioTimer3 = 0;

    /**
     * Maps a byte to its N and Z bits: 0x80 when bit 7 is set, 0x02 for zero, otherwise 0.
     * setNzFlags ORs the entry into the status after clearing those bits.
     */
    public int[] nzFlagTable = new int[256];
    public int frameCycles;
    /**
     * adc, sbc and cmp mask this with 0xFF before their arithmetic, so stray high bits do not
     * reach their results.
     */
    public int accumulator;
    public int indexX;
    public int indexY;
    /**
     * Holds the full stack address, 0x100 to 0x1FF, not an 8-bit offset. Pushes and pulls wrap it
     * inside that page. Opcode 154 loads it from X with 0x100 ORed in, and opcode 186 copies only
     * its low byte to X.
     */
    public int stackPointer;
    /**
     * Uses the 6502 bit layout: 0x01 carry, 0x02 zero, 0x04 interrupt disable, 0x08 decimal, 0x10
     * break, 0x40 overflow and 0x80 negative. Handlers clear groups of bits with masks such as
     * 0x4C, 0x5C and 0x5D before setting results.
     */
    public int statusFlags;
    /**
     * fetchByte, fetchWord, addRelative and rts wrap it to 16 bits.
     */
    public int programCounter;
    /**
     * The whole 64K address space, with one byte value per int. Register values in 0xFD10 to
     * 0xFF3F live here too, and readMemory returns them even while rom is mapped.
     */
    public int[] memory = new int[65536];
    /**
     * A 32K bank seen at 0x8000 to 0xFFFF while romEnabled is non-zero, indexed by address &
     * 0x7FFF.
     */
    public int[] rom = new int[32768];
    /**
     * Assigned, not added to, by each handler, so it holds only the cost of the latest
     * instruction.
     */
    public int remainingCycles;
    /**
     * The last opcode fetched. Handlers shared by several opcodes switch on it to choose the
     * addressing mode and cycle count.
     */
    public int opcode;
    /**
     * Scratch value shared by several handlers. Read-modify-write handlers leave the changed byte
     * here, and it can pass 0xFF or go below 0 before writeIoRegister masks it on store.
     */
    public int operand;
    /**
     * When non-zero, readMemory, readWord, fetchByte and fetchWord take 0x8000 to 0xFFFF from rom.
     * The constructor sets it, a write to 0xFF3E sets it and a write to 0xFF3F clears it.
     */
    public int romEnabled;
    public int timer1Stopped = 0;
    /**
     * The latch and each timer hold a byte pair in bits 16 to 31: the low byte in bits 16 to 23
     * and the high byte in bits 24 to 31. The lower 16 bits are zero after any timer write. -65536
     * is 0xFFFF0000, so both bytes start at 0xFF.
     */
    public int sharedLatch = -65536;
    /**
     * Only setTimer1High assigns this. A low-byte write parks its byte in sharedLatch and leaves
     * timer1 unchanged.
     */
    public int timer1 = -65536;
    public int timer2Stopped = 0;
    /**
     * Unlike timer1, this takes the low byte directly on a write to 0xFF02, which zeroes its high
     * byte until 0xFF03 is written.
     */
    public int timer2 = -65536;
    public int timer3Stopped = 0;
    /**
     * Works like timer2, with registers 0xFF04 and 0xFF05.
     */
    public int timer3 = -65536;

    /**
     * Each index gets 0x80 when bit 7 is set, ORed with 0x02 when the index is 0. So 0x80 maps to
     * 0x80, 0x00 to 0x02 and 0x7F to 0.
     */
    private void initFlagTable() {
        for (int i = 0; i < 256; i++) {
            int val = 0;
            if ((i & 128) == 128) {
                val = 128;
            }
            if (i == 0) {
                val |= 2;
            }
            this.nzFlagTable[i] = val;
        }
    }

    // Fills RAM with the repeating power-on pattern FF FF 00 00.
    private void initMemory() {
        int idx = 0;
        // 16384 blocks of 4 bytes fill all 65536 addresses, so every address whose index mod 4 is
        // 0 or 1 holds 0xFF.
        for (int block = 0; block < 16384; block++) {
            memory[idx] = 255;
            memory[idx + 1] = 255;
            memory[idx + 2] = 0;
            memory[idx + 3] = 0;
            idx += 4;
        }
    }

    /**
     * Power-on state: memory gets the fill pattern and rom is mapped. The stack starts at 0x1FF
     * and the registers at zero. PC starts at 0 until reset() loads it from the vector.
     */
    public Cpu6502() {
        initMemory();
        // 0xFF09 mod 4 is 1, so the fill left 0xFF there. This sets it to 0 before anything runs.
        memory[0xFF09] = 0;
        pendingInterrupt = 0;
        // rom starts mapped, so reset() reads the reset vector from rom.
        romEnabled = 1;
        remainingCycles = 0;
        opcode = 0;
        accumulator = 0;
        indexX = 0;
        indexY = 0;
        // 511 is 0x1FF, the top of the stack page. The first push writes there.
        stackPointer = 511;
        statusFlags = 0;
        programCounter = 0;
        frameCycles = 0;
        // The table must be built before any instruction runs, because setNzFlags reads it.
        initFlagTable();
        // 0xFF means no bit is cleared, so until the host changes these entries pollPadInput
        // returns 0xFF for any selection. Entries 11 and 12 stay 0.
        padBits[10] = 255;
        padBits[9] = 255;
        padBits[8] = 255;
        padBits[7] = 255;
        padBits[6] = 255;
        padBits[5] = 255;
        padBits[4] = 255;
        padBits[3] = 255;
        padBits[2] = 255;
        padBits[1] = 255;
        padBits[0] = 255;
    }

    /**
     * Bits 0 to 7 of 0xFD30 select padBits[1] to padBits[8], a clear bit selecting its entry.
     * Entries 9 and 10 are selected only when joy1Enabled or joy2Enabled is set and bit 2 or
     * bit 1 of flags is clear. Selected entries are ANDed onto 0xFF, so with none selected the
     * result is 0xFF. 0xFD30 = 0xFE selects padBits[1] alone and returns it.
     */
    private int pollPadInput(int flags) {
        int pressed = memory[0xFD30];
        int result = 255;
        if ((pressed & 1) == 0) {
            // This first selection uses = rather than &=, but result is still 255 at this point,
            // so the outcome matches an AND.
            result = 255 & padBits[1];
        }
        if ((pressed & 2) == 0) {
            result &= padBits[2];
        }
        if ((pressed & 4) == 0) {
            result &= padBits[3];
        }
        if ((pressed & 8) == 0) {
            result &= padBits[4];
        }
        if ((pressed & 16) == 0) {
            result &= padBits[5];
        }
        if ((pressed & 32) == 0) {
            result &= padBits[6];
        }
        if ((pressed & 64) == 0) {
            result &= padBits[7];
        }
        if ((pressed & 128) == 0) {
            result &= padBits[8];
        }
        // flags is the byte written to 0xFF08, so bits 2 and 1 of that write decide whether the
        // two joystick entries are included.
        if ((this.joy1Enabled != 0) && ((flags & 4) == 0)) {
            result &= padBits[9];
        }
        if ((this.joy2Enabled != 0) && ((flags & 2) == 0)) {
            result &= padBits[10];
        }
        return result;
    }

    /**
     * Mask 0x5D keeps C, I, D, bit 4 and V, and clears Z, bit 5 and N. N and Z are then set from
     * the low byte of the input, so callers may pass unmasked values: 0x1FF sets N, and 0x100 sets
     * Z.
     */
    private void setNzFlags(int ainput) {
        this.statusFlags = this.statusFlags & 0x5d | this.nzFlagTable[(ainput & 0xff)];
    }

    /**
     * Does the same computation as setNzFlags. Only and() calls it.
     */
    private void setNzFlagsFromValue(int ainput) {
        this.statusFlags = this.statusFlags & 0x5d | this.nzFlagTable[(ainput & 0xff)];
    }

    /**
     * Little-endian word read with the low byte at addr: bytes 0x34, 0x12 give 0x1234. It reads
     * rom or memory directly. Unlike readMemory, it neither clears 0xFEF1, forces bit 7 of
     * 0xFF15 to 0xFF19, nor touches 0xFD21. With rom mapped, the register range 0xFD10 to
     * 0xFF3F is read from rom.
     */
    public final int readWord(int faddr) {
        int addr = faddr & 0xFFFF;
        int romAddr = addr & 0x7FFF;
        if ((romEnabled != 0) && (addr >= 32768)) {
            return rom[romAddr] + (rom[romAddr + 1] << 8);
        }
        return memory[addr] + (memory[(addr + 1)] << 8);
    }

    public final int readMemory(int addr) {
        // Every readMemory call sets bits 6 and 7 of 0xFD21 when both are clear, whatever address
        // is read. XOR with 0xC0 acts as OR here because the test has just shown both bits are 0.
        // A write to 0xFD22 clears 0xFD21, so the next read sets the bits again.
        if ((memory[0xFD21] & 0xC0) == 0) {
            memory[0xFD21] ^= 0xC0;
        }
        // With rom mapped, 0xFD10 to 0xFF3F still read the register values held in memory. The
        // rest of 0x8000 to 0xFFFF reads rom at addr & 0x7FFF, so 0xC123 reads rom[0x4123].
        if ((this.romEnabled != 0) && (addr >= 0x8000)) {
            if ((addr >= 0xFD10) && (addr < 0xFF40)) {
                switch (addr) {
                    case 0xFEF1: {
                        // Reading this register clears it.
                        int val = memory[0xFEF1];
                        memory[0xFEF1] = 0;
                        return val;
                    }
                    // These five registers always read with bit 7 set: a stored 0x05 reads as
                    // 0x85, and memory still holds 0x05.
                    case 0xFF15:
                    case 0xFF16:
                    case 0xFF17:
                    case 0xFF18:
                    case 0xFF19:
                        return memory[addr] | 0x80;
                    default:
                        return memory[addr];
                }
            }
            // 0xFC00 to 0xFCFF has its own test but reads rom exactly like the rest of the bank.
            if ((addr >= 0xFC00) && (addr <= 0xFCFF)) {
                return this.rom[(addr & 0x7FFF)];
            }

            return this.rom[(addr & 0x7FFF)];
        }

        // Below 0x8000, or while rom is unmapped, every address reads memory directly. 0xFEF1 is
        // then not cleared and 0xFF15 to 0xFF19 do not get bit 7; only the 0xFD21 update above
        // still happens.
        return memory[addr];
    }

    /**
     * Raw store without register effects. Addresses 0xFF01 to 0xFF3F are also copied into rom
     * at 0x7F01 to 0x7F3F. 0xFF00 itself is not, because the test is strictly greater than 0xFF00.
     */
    public final void storeByte(int faddr, int fvalue) {
        int addr = faddr & 0xFFFF;
        int value = fvalue & 0xFF;
        memory[addr] = value;

        if ((addr > 65280) && (addr < 65344)) {
            rom[(addr & 0x7FFF)] = value;
        }
    }

    /**
     * Stores the low byte at addr and the high byte at addr + 1. storeByte masks addr + 1, so a
     * word stored at 0xFFFF puts its high byte at 0x0000. Both bytes get storeByte's rom copy when
     * they fall in 0xFF01 to 0xFF3F.
     */
    public final void storeWord(int faddr, int fvalue) {
        int addr = faddr & 0xFFFF;
        int value = fvalue & 0xFFFF;
        storeByte(addr, value & 0xFF);
        storeByte(addr + 1, (value >> 8) & 0xFF);
    }

    /**
     * Low-byte write for timer 1. The byte is parked in bits 16 to 23 of sharedLatch, not timer1.
     * Both memory bytes are zeroed, so 0xFF00 and 0xFF01 read 0 until the high byte is written.
     */
    private void setTimer1Low(int value) {
        this.memory[0xFF01] = 0;
        this.memory[0xFF00] = 0;
        this.sharedLatch = (value << 16);
    }

    /**
     * High-byte write for timer 1. It takes the low byte from bits 16 to 23 of sharedLatch and
     * puts this byte in bits 24 to 31, then copies the pair to timer1 and to 0xFF00/0xFF01. The
     * low byte has to be written first: 0x34 to 0xFF00 and then 0x12 to 0xFF01 gives timer1
     * 0x12340000. A high byte of 0x80 or more makes the int negative, but the & 0xFF after each
     * shift still recovers the byte.
     */
    private void setTimer1High(int value) {
        this.sharedLatch = (this.sharedLatch & 0xFF0000 | value << 24);
        this.timer1 = this.sharedLatch;
        this.memory[0xFF00] = ((this.timer1 >> 16) & 0xFF);
        this.memory[0xFF01] = ((this.timer1 >> 24) & 0xFF);
    }

    /**
     * Unlike timer 1, the low byte goes straight into bits 16 to 23 of timer2, zeroing its high
     * byte. sharedLatch is left alone until the high byte is written.
     */
    private void setTimer2Low(int value) {
        this.memory[0xFF03] = 0;
        this.memory[0xFF02] = 0;
        this.timer2 = (value << 16);
    }

    /**
     * Joins timer2's parked low byte with the new high byte and stores the pair in both timer2 and
     * sharedLatch. Writing 0x34 to 0xFF02 and then 0x12 to 0xFF03 gives 0x12340000, and
     * 0xFF02/0xFF03 read back 0x34 and 0x12. Because sharedLatch changes too, a later write to
     * 0xFF01 alone pairs with timer 2's low byte.
     */
    private void setTimer2High(int value) {
        this.timer2 = (this.sharedLatch = this.timer2 & 0xFF0000 | value << 24);
        this.memory[0xFF02] = ((this.timer2 >> 16) & 0xFF);
        this.memory[0xFF03] = ((this.timer2 >> 24) & 0xFF);
    }

    /**
     * Works like setTimer2Low, with registers 0xFF04 and 0xFF05.
     */
    private void setTimer3Low(int value) {
        this.memory[0xFF05] = 0;
        this.memory[0xFF04] = 0;
        this.timer3 = (value << 16);
    }

    /**
     * Works like setTimer2High and also overwrites sharedLatch, so a following write to 0xFF01
     * alone takes timer 3's low byte.
     */
    private void setTimer3High(int value) {
        this.timer3 = (this.sharedLatch = this.timer3 & 0xFF0000 | value << 24);
        this.memory[0xFF04] = ((this.timer3 >> 16) & 0xFF);
        this.memory[0xFF05] = ((this.timer3 >> 24) & 0xFF);
    }

    /**
     * Every instruction store except stack pushes comes through here. The masked byte is stored
     * first, and address ranges then add effects. 0xFD20 to 0xFD3F update pad selection and 0xFD21
     * state. 0xFEF0 to 0xFF3F drive the timers, pad polling, audio counters and rom mapping, and
     * copy into rom. Address 1 gets a derived bit 7, and any other address keeps the plain store.
     */
    public final void writeIoRegister(int faddr, int fvalue) {
        int addr = faddr & 0xFFFF;
        int value = fvalue & 0xFF;
        // The old value must be saved before the store below, because the 0xFF09 case clears bits
        // from it.
        int previous = this.memory[addr];
        // This store happens before any range test, so the cases below can only overwrite it or
        // add effects.
        this.memory[addr] = value;

        // 0xFE80 to 0xFE98 keep the plain store and get no copy into rom and no other effect.
        if ((addr >= 65152) && (addr < 65177)) {
            return;
        }

        if ((addr >= 0xFD20) && (addr < 0xFD40)) {
            switch (addr) {
                case 0xFD20: {
                    this.memory[0xFD20] = value;
                    return;
                }
                // A write to 0xFD21 always leaves bits 6 and 7 set: writing 0x05 stores 0xC5.
                case 0xFD21: {
                    this.memory[0xFD21] = 0xC0 | value;
                    return;
                }
                // Writing 0xFD22 clears 0xFD21, so the next readMemory call sets its top two bits
                // again.
                case 0xFD22: {
                    this.memory[0xFD22] = value;
                    this.memory[0xFD21] = 0;
                    return;
                }
                // A write to any address from 0xFD30 to 0xFD3F also lands in 0xFD30, the selection
                // byte pollPadInput reads. Writing 0xFE to 0xFD35 therefore selects padBits[1]
                // alone.
                case 0xFD30:
                case 0xFD31:
                case 0xFD32:
                case 0xFD33:
                case 0xFD34:
                case 0xFD35:
                case 0xFD36:
                case 0xFD37:
                case 0xFD38:
                case 0xFD39:
                case 0xFD3A:
                case 0xFD3B:
                case 0xFD3C:
                case 0xFD3D:
                case 0xFD3E:
                case 0xFD3F: {
                    this.memory[0xFD30] = value;
                    this.memory[addr] = value;
                    break;
                }
                default:
            }
            // 0xFD23 to 0xFD2F fall through the switch and keep only the plain store.
            this.memory[addr] = value;
            return;
        }

        // I/O registers in this range are mirrored into the ROM bank.
        if ((addr >= 0xFEF0) && (addr < 0xFF40)) {
            switch (addr) {
                // The timer pairs 0xFF00/01, 0xFF02/03 and 0xFF04/05 are not copied into rom.
                // Their setters rewrite both memory bytes themselves.
                case 0xFF00: {
                    this.memory[addr] = value;
                    setTimer1Low(value);
                    return;
                }
                case 0xFF01: {
                    this.memory[addr] = value;
                    setTimer1High(value);
                    return;
                }
                case 0xFF02: {
                    this.memory[addr] = value;
                    setTimer2Low(value);
                    return;
                }
                case 0xFF03: {
                    this.memory[addr] = value;
                    setTimer2High(value);
                    return;
                }
                case 0xFF04: {
                    this.memory[addr] = value;
                    setTimer3Low(value);
                    return;
                }
                case 0xFF05: {
                    this.memory[addr] = value;
                    setTimer3High(value);
                    return;
                }
                case 0xFF08: {
                    // 0xFF08 keeps the pad result computed from the written value, not the value
                    // itself. The result is copied to rom so reads through the mapped bank see
                    // the same byte.
                    this.memory[0xFF08] = pollPadInput(value);
                    this.rom[0x7F08] = this.memory[0xFF08];
                    return;
                }
                // Write-one-to-clear: each bit set in the value is cleared from the old contents.
                // Old 0x0F with value 0x05 leaves 0x0A, and the result is also copied to rom at
                // 0x7F09.
                case 0xFF09: {
                    this.memory[0xFF09] = previous & ~value;
                    this.rom[0x7F09] = this.memory[0xFF09];
                    return;
                }
                // Each write here restarts audioTimer1 at 20 and stores the byte in both memory
                // and rom.
                case 0xFF0E:
                case 0xFF12: {
                    this.audioTimer1 = 20;
                    this.memory[addr] = value;
                    this.rom[(addr & 0x7FFF)] = value;
                    return;
                }
                // Each write here restarts audioTimer2 at 20 and stores the byte in both memory
                // and rom.
                case 0xFF0F:
                case 0xFF10: {
                    this.audioTimer2 = 20;
                    this.memory[addr] = value;
                    this.rom[(addr & 0x7FFF)] = value;
                    return;
                }
                // Each write here restarts audioTimer3 at 20 and stores the byte in both memory
                // and rom.
                case 0xFF11: {
                    this.audioTimer3 = 20;
                    this.memory[addr] = value;
                    this.rom[(addr & 0x7FFF)] = value;
                    return;
                }
                // 0xFF1D is stored only in memory, with no copy in rom, unlike the default
                // case.
                case 0xFF1D: {
                    this.memory[0xFF1D] = value;
                    return;
                }
                // Has the same effect as the default case.
                case 0xFF1F: {
                    this.rom[0x7F1F] = value;
                    this.memory[addr] = value;
                    return;
                }
                // Any write to 0xFF3E maps rom over 0x8000 to 0xFFFF for reads and fetches, and
                // any write to 0xFF3F unmaps it. The value written only gets stored.
                case 0xFF3E: {
                    this.romEnabled = 1;
                    this.memory[addr] = value;
                    this.rom[0x7F3E] = value;
                    return;
                }
                case 0xFF3F: {
                    this.romEnabled = 0;
                    this.memory[addr] = value;
                    this.rom[0x7F3F] = value;
                    return;
                }
                // This copy matters because fetchByte, fetchWord and readWord read rom directly
                // while it is mapped, whereas readMemory reads this range from memory.
                default: {
                    this.memory[addr] = value;
                    this.rom[(addr & 0x7FFF)] = value;
                    return;
                }
            }
        }

        // Writes to address 1 copy bit 2 of the value into bit 7. Writing 0x04 stores 0x84,
        // writing 0x03 stores 0x03, and writing 0x80 stores 0x80.
        if (addr == 1) {
            this.memory[1] = (value | (value & 0x4) << 5);
        }
    }

    /**
     * Reads the two bytes at PC and advances PC by 2 with 16-bit wrap. Like fetchByte, it bypasses
     * readMemory, so mapped code in 0x8000 to 0xFFFF, including the register range, comes from
     * rom. The high-byte index wraps inside the 32K bank: PC 0xFFFF takes its high byte from
     * rom[0].
     */
    public final int fetchWord() {
        if ((this.romEnabled != 0) && (this.programCounter >= 32768)) {
            if ((this.programCounter >= 0xFC00) && (this.programCounter <= 0xFCFF)) {
                int val = this.rom[(this.programCounter & 0x7FFF)] | this.rom[(this.programCounter + 1 & 0x7FFF)] << 8;
                this.programCounter = (this.programCounter + 2 & 0xFFFF);
                return val;
            }
            int val = this.rom[(this.programCounter & 0x7FFF)] | this.rom[(this.programCounter + 1 & 0x7FFF)] << 8;
            this.programCounter = (this.programCounter + 2 & 0xFFFF);
            return val;
        }
        // Below 0x8000, or while rom is unmapped, the bytes come from memory. The high-byte
        // address wraps, so PC 0xFFFF takes its high byte from 0x0000.
        int val = (memory[(this.programCounter)] & 0xFF) + ((memory[(this.programCounter + 1 & 0xFFFF)] & 0xFF) << 8);
        this.programCounter = (this.programCounter + 2 & 0xFFFF);
        return val;
    }

    /**
     * Reads the byte at PC and advances PC by one, wrapping at 0xFFFF. Mapped addresses read rom
     * directly, so opcodes and operands in 0x8000 to 0xFFFF come from rom, including the register
     * range. No readMemory side effect happens.
     */
    public final int fetchByte() {
        if ((this.romEnabled != 0) && (this.programCounter >= 32768)) {
            if ((this.programCounter >= 0xFC00) && (this.programCounter <= 0xFCFF)) {
                int val = this.rom[(this.programCounter & 0x7FFF)];
                this.programCounter = (this.programCounter + 1 & 0xFFFF);
                return val;
            }
            int val = this.rom[(this.programCounter & 0x7FFF)];
            this.programCounter = (this.programCounter + 1 & 0xFFFF);
            return val;
        }
        int val = this.memory[(this.programCounter)];
        this.programCounter = (this.programCounter + 1 & 0xFFFF);
        return val;
    }

    private void brk() {
        fetchByte();

        this.remainingCycles = 7;
        pushWord(this.programCounter);
        pushByte(this.statusFlags);
        this.statusFlags |= 20;
        this.programCounter = readWord(65534);
    }

    /**
     * Branches when N is clear. It costs 2 cycles when not taken and 3 when taken. It costs 4 when
     * the target's page differs from the page of the address after the offset byte: PC 0x10FE with
     * offset 0x05 lands at 0x1103, a new page.
     */
    private void bpl() {
        int offset = fetchByte();
        if ((this.statusFlags & 0x80) == 0) {
            int opc = this.programCounter & 0xFF00;
            addRelative(offset);
            this.remainingCycles = ((this.programCounter & 0xFF00) != opc ? 4 : 3);
        } else {
            this.remainingCycles = 2;
        }
    }

    /**
     * Treats the offset byte as signed. 0x80 to 0xFF step back by 256 - offset, so 0xFE moves PC
     * back 2 while 0x05 moves it forward 5. Both results wrap to 16 bits.
     */
    private void addRelative(int offset) {
        if (offset > 127) {
            offset = -offset & 0xFF;
            this.programCounter = (this.programCounter - offset & 0xFFFF);
        } else {
            this.programCounter = (this.programCounter + offset & 0xFFFF);
        }
    }

    /**
     * -2 is ~0x01, so only carry is cleared.
     */
    private void clc() {
        this.statusFlags &= -2;
        this.remainingCycles = 2;
    }

    /**
     * Pushes PC - 1, the address of the last operand byte, and rts adds 1 back. A jsr at 0x1000
     * pushes 0x1002, and rts resumes at 0x1003.
     */
    private void jsr() {
        int addr = fetchWord();
        pushWord(this.programCounter - 1);
        this.programCounter = addr;
        this.remainingCycles = 6;
    }

    /**
     * Shifts a memory byte left, writes it back and ORs it into A. Mask 0x4C keeps I, D and V and
     * clears C, Z, bit 4, bit 5 and N. C then comes from the old bit 7, and Z and N come from the
     * shifted byte, not from the new A. Example: 0x81 gives C set and 0x102, which stores as 0x02,
     * and A becomes A | 0x02.
     */
    private void slo() {
        int addr = 0;
        statusFlags &= 0x4c;
        switch (opcode) {
            case 3: {
                addr = readWord(fetchByte() + this.indexX & 0xFF);
                this.operand = readMemory(addr);
                this.remainingCycles = 8;
                break;
            }
            case 7: {
                addr = fetchByte();
                this.operand = readMemory(addr);
                this.remainingCycles = 5;
                break;
            }
            case 15: {
                addr = fetchWord();
                this.operand = readMemory(addr);
                this.remainingCycles = 6;
                break;
            }
            case 19: {
                addr = (readWord(fetchByte()) + this.indexY);
                this.operand = readMemory(addr);
                this.remainingCycles = 8;
                break;
            }
            case 23: {
                addr = (fetchByte() + this.indexX & 0xFF);
                this.operand = readMemory(addr);
                this.remainingCycles = 6;
                break;
            }
            case 27: {
                addr = (fetchWord() + this.indexY);
                this.operand = readMemory(addr);
                this.remainingCycles = 7;
                break;
            }
            case 31: {
                addr = (fetchWord() + this.indexX);
                this.operand = readMemory(addr);
                this.remainingCycles = 7;
                break;
            }
            default:
                break;
        }
        if ((this.operand & 0x80) == 128) {
            this.statusFlags |= 1;
        }
        this.operand <<= 1;
        if ((this.operand & 0xFF) == 0) {
            this.statusFlags |= 2;
        }
        if ((this.operand & 0x80) == 128) {
            this.statusFlags |= 128;
        }
        writeIoRegister(addr, this.operand);
        this.accumulator = ((this.accumulator | this.operand) & 0xFF);
    }

    /**
     * Changes only A and the N and Z flags. A becomes A & X & the high byte of (base + Y). Base
     * 0x12F0 with Y 0x20 gives 0x1310, so A becomes A & X & 0x13.
     */
    private void ahx() {
        int addr = 0;
        int val = 0;
        switch (opcode) {
            case 147: {
                val = readWord(fetchByte());
                addr = val + this.indexY & 0xFFFF;
                this.accumulator = (this.accumulator & this.indexX & addr >> 8 & 0xFF);
                this.remainingCycles = 5;
                break;
            }
            case 159: {
                val = fetchWord();
                addr = val + this.indexY & 0xFFFF;
                this.accumulator = (this.accumulator & this.indexX & addr >> 8 & 0xFF);
                this.remainingCycles = 5;
                break;
            }
            default:
                break;
        }
        setNzFlags(this.accumulator);
    }

    /**
     * Stores A & X and leaves the flags alone. Opcode 151 indexes a zero-page address by Y, and
     * opcode 131 reads its pointer at operand + X; both wrap within 0 to 0xFF.
     */
    private void sax() {
        switch (opcode) {
            case 135:
                writeIoRegister(fetchByte(), this.accumulator & this.indexX);
                this.remainingCycles = 3;
                break;
            case 143:
                writeIoRegister(fetchWord(), this.accumulator & this.indexX);
                this.remainingCycles = 4;
                break;
            case 131:
                writeIoRegister(readWord(fetchByte() + this.indexX & 0xFF), this.accumulator & this.indexX);
                this.remainingCycles = 6;
                break;
            case 151:
                writeIoRegister(fetchByte() + this.indexY & 0xFF, this.accumulator & this.indexX);
                this.remainingCycles = 4;
                break;
            default:
                return;
        }
    }

    /**
     * Branches when C is clear, with the same 2, 3 or 4 cycle rule as bpl.
     */
    private void bcc() {
        int offset = fetchByte();
        if ((this.statusFlags & 0x1) == 0) {
            int opc = this.programCounter & 0xFF00;
            addRelative(offset);
            this.remainingCycles = ((this.programCounter & 0xFF00) != opc ? 4 : 3);
        } else {
            this.remainingCycles = 2;
        }
    }

    /**
     * Branches when C is set, with the same cycle rule as bpl.
     */
    private void bcs() {
        int offset = fetchByte();
        if ((this.statusFlags & 0x1) == 1) {
            int opc = this.programCounter & 0xFF00;
            addRelative(offset);
            this.remainingCycles = ((this.programCounter & 0xFF00) != opc ? 4 : 3);
        } else {
            this.remainingCycles = 2;
        }
    }

    /**
     * Branches when Z is set, with the same cycle rule as bpl.
     */
    private void beq() {
        int offset = fetchByte();
        if ((this.statusFlags & 0x2) == 2) {
            int opc = this.programCounter & 0xFF00;
            addRelative(offset);
            this.remainingCycles = ((this.programCounter & 0xFF00) != opc ? 4 : 3);
        } else {
            this.remainingCycles = 2;
        }
    }

    /**
     * Mask 0x1D keeps C, I, D and bit 4, and clears Z, bit 5, V and N. Z comes from A AND the
     * byte, while N and V copy bits 7 and 6 of the byte itself. A 0x01 tested against 0xC0 sets Z,
     * N and V.
     */
    private void bit() {
        int val = 0;
        this.statusFlags &= 0x1d;
        switch (opcode) {
            case 36:
                val = readMemory(fetchByte());
                this.remainingCycles = 3;
                break;
            case 44:
                val = readMemory(fetchWord());
                this.remainingCycles = 4;
                break;
            default:
                break;
        }
        if ((val & this.accumulator) == 0) {
            this.statusFlags |= 2;
        }
        if ((val & 0x80) != 0) {
            this.statusFlags |= 128;
        }
        if ((val & 0x40) != 0) {
            this.statusFlags |= 64;
        }
    }

    /**
     * Branches when N is set, with the same cycle rule as bpl.
     */
    private void bmi() {
        int offset = fetchByte();
        if ((this.statusFlags & 0x80) == 128) {
            int opc = this.programCounter & 0xFF00;
            addRelative(offset);
            this.remainingCycles = ((this.programCounter & 0xFF00) != opc ? 4 : 3);
        } else {
            this.remainingCycles = 2;
        }
    }

    /**
     * Branches when Z is clear, with the same cycle rule as bpl.
     */
    private void bne() {
        int offset = fetchByte();
        if ((this.statusFlags & 0x2) == 0) {
            int opc = this.programCounter & 0xFF00;
            addRelative(offset);
            this.remainingCycles = ((this.programCounter & 0xFF00) != opc ? 4 : 3);
        } else {
            this.remainingCycles = 2;
        }
    }

    /**
     * Pulls status and then PC, the reverse of brk's push order. Unlike rts, it does not add 1 to
     * the pulled address.
     */
    private void rti() {
        this.statusFlags = pullByte();
        this.programCounter = pullWord();
        this.remainingCycles = 6;
    }

    /**
     * A ^= the operand byte, then N and Z are set from A. Indexed modes compare the high byte of
     * the base with that of base + index and charge one more cycle on a change. Absolute,Y with
     * base 0x20F0 and Y 0x20 reads 0x2110 and costs 5 instead of 4.
     */
    private void eor() {
        int addr = 0;
        switch (opcode) {
            case 65:
                addr = readWord(fetchByte() + this.indexX & 0xFF);
                this.accumulator ^= readMemory(addr);
                this.remainingCycles = 6;
                break;
            case 69:
                addr = fetchByte();
                this.accumulator ^= readMemory(addr);
                this.remainingCycles = 3;
                break;
            case 73:
                this.accumulator ^= fetchByte();
                this.remainingCycles = 2;
                break;
            case 77:
                addr = fetchWord();
                this.accumulator ^= readMemory(addr);
                this.remainingCycles = 4;
                break;
            case 81: {
                addr = readWord(fetchByte());
                int opc = addr & 0xFF00;
                addr += this.indexY;
                this.accumulator ^= readMemory(addr);
                this.remainingCycles = ((addr & 0xFF00) != opc ? 6 : 5);
                break;
            }
            case 85:
                addr = (fetchByte() + this.indexX & 0xFF);
                this.accumulator ^= readMemory(addr);
                this.remainingCycles = 4;
                break;
            case 89: {
                addr = fetchWord();
                int opc = addr & 0xFF00;
                addr += this.indexY;
                this.accumulator ^= readMemory(addr);
                this.remainingCycles = ((addr & 0xFF00) != opc ? 5 : 4);
                break;
            }
            case 93: {
                addr = fetchWord();
                int opc = addr & 0xFF00;
                addr += this.indexX;
                this.accumulator ^= readMemory(addr);
                this.remainingCycles = ((addr & 0xFF00) != opc ? 5 : 4);
                break;
            }
            default:
                break;
        }
        setNzFlags(this.accumulator);
    }

    /**
     * Shifts a memory byte right, writes it back and XORs it into A. Mask 0x4C clears C, Z, bit 4,
     * bit 5 and N. C takes the old bit 0 and Z the shifted byte. N is never set here, and the new
     * A does not update N or Z. The second switch sets the cycle count, overriding the values set
     * earlier for opcodes 67 and 83.
     */
    private void sre() {
        int addr = 0;
        this.statusFlags &= 0x4c;
        switch (opcode) {
            case 67:
                addr = readWord(fetchByte() + this.indexX & 0xFF);
                this.operand = readMemory(addr);
                this.remainingCycles = 6;
                break;
            case 71:
                addr = fetchByte();
                this.operand = readMemory(addr);
                break;
            case 79:
                addr = fetchWord();
                this.operand = readMemory(addr);
                break;
            case 83:
                addr = readWord(fetchByte()) + this.indexY;
                this.operand = readMemory(addr);
                this.remainingCycles = 5;
                break;
            case 87:
                addr = fetchByte() + this.indexX & 0xFF;
                this.operand = readMemory(addr);
                break;
            case 91:
                addr = fetchWord() + this.indexY;
                this.operand = readMemory(addr);
                break;
            case 95:
                addr = fetchWord() + this.indexX;
                this.operand = readMemory(addr);
                break;
            default:
                break;
        }
        if ((this.operand & 0x1) == 1) {
            this.statusFlags |= 1;
        }
        this.operand >>= 1;
        if ((this.operand & 0xFF) == 0) {
            this.statusFlags |= 2;
        }
        switch (opcode) {
            case 67:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 8;
                break;
            case 71:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 5;
                break;
            case 79:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 6;
                break;
            case 83:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 8;
                break;
            case 87:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 6;
                break;
            case 91:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 7;
                break;
            case 95:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 7;
                break;
            default:
        }
        this.accumulator ^= this.operand;
    }

    /**
     * Mask 0x4C clears C, Z, bit 4, bit 5 and N. C takes the old bit 0, and the result is cut to 7
     * bits, so N is never set. Example: 0x01 gives 0x00 with C and Z set.
     */
    private void lsr() {
        int value = 0;
        int addr = 0;
        this.statusFlags &= 0x4c;
        switch (opcode) {
            case 70:
                addr = fetchByte();
                value = (readMemory(addr));
                break;
            case 74:
                value = (this.accumulator);
                break;
            case 78:
                addr = fetchWord();
                value = readMemory(addr);
                // Absolute mode writes the unchanged byte back once before the result, as the 6502
                // does in read-modify-write. A register with write effects, such as 0xFF09 or a
                // timer byte, therefore sees both writes.
                writeIoRegister(addr, value);
                break;
            case 86:
                addr = (fetchByte() + this.indexX & 0xFF);
                value = (readMemory(addr));
                break;
            case 94:
                addr = (fetchWord() + this.indexX);
                value = (readMemory(addr));
                break;
            default:
                break;
        }

        if ((value & 0x1) == 1) {
            this.statusFlags |= 1;
        }
        value >>= 1;
        value &= 0x7F;

        if ((value & 0xFF) == 0) {
            this.statusFlags |= 2;
        }
        switch (opcode) {
            case 70:
                writeIoRegister(addr, value);
                this.remainingCycles = 5;
                break;
            case 74:
                this.accumulator = value;
                this.remainingCycles = 2;
                break;
            case 78:
                writeIoRegister(addr, value);
                this.remainingCycles = 6;
                break;
            case 86:
                writeIoRegister(addr, value);
                this.remainingCycles = 6;
                break;
            case 94:
                writeIoRegister(addr, value);
                this.remainingCycles = 7;
                break;
            default:
        }
    }

    /**
     * Rotates left through carry: the old C enters bit 0 and the old bit 7 becomes C. Mask 0x5C
     * keeps I, D, bit 4 and V. Example: 0x80 with C clear gives 0x00 with C and Z set, and 0x40
     * with C set gives 0x81 with N set.
     */
    private void rol() {
        int addr = 0;
        int carry = 0;
        if ((this.statusFlags & 0x1) != 0) {
            carry = 1;
        }
        this.statusFlags &= 0x5c;
        switch (opcode) {
            case 38:
                addr = fetchByte();
                this.operand = (readMemory(addr));
                break;
            case 42:
                this.operand = (this.accumulator);
                break;
            case 46:
                addr = fetchWord();
                this.operand = readMemory(addr);
                // Absolute mode writes the old byte back before the result, as lsr does for opcode
                // 78, so registers with write effects see both writes.
                writeIoRegister(addr, this.operand);
                break;
            case 54:
                addr = (fetchByte() + this.indexX & 0xFF);
                this.operand = (readMemory(addr));
                break;
            case 62:
                addr = (fetchWord() + this.indexX);
                this.operand = (readMemory(addr));
                break;
            default:
                break;
        }
        if ((this.operand & 0x80) == 128) {
            this.statusFlags |= 1;
        }
        this.operand <<= 1;
        this.operand |= carry;
        this.operand &= 255;
        if ((this.operand & 0xFF) == 0) {
            this.statusFlags |= 2;
        }
        if ((this.operand & 0x80) == 128) {
            this.statusFlags |= 128;
        }
        switch (opcode) {
            case 38:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 5;
                break;
            case 42:
                this.accumulator = this.operand;
                this.remainingCycles = 2;
                break;
            case 46:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 6;
                break;
            case 54:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 6;
                break;
            case 62:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 7;
                break;
            default:
        }
    }

    /**
     * Rotates a memory byte right through carry, writes it back, then adds it to A using the carry
     * the rotation produced. The old C enters bit 7 (carry holds 128), and the old bit 0 becomes
     * the new C.
     */
    private void rra() {
        int addr = 0;
        int carry = 0;
        if ((this.statusFlags & 0x1) != 0) {
            carry = 128;
        }
        this.statusFlags &= 0x4c;
        switch (opcode) {
            case 99:
                addr = readWord(fetchByte() + this.indexX & 0xFF);
                this.operand = readMemory(addr);
                break;
            case 103:
                addr = fetchByte();
                this.operand = readMemory(addr);
                break;
            case 111:
                addr = fetchWord();
                this.operand = readMemory(addr);
                break;
            case 115:
                addr = readWord(fetchByte()) + this.indexY;
                this.operand = readMemory(addr);
                break;
            case 119:
                addr = fetchByte() + this.indexX & 0xFF;
                this.operand = readMemory(addr);
                break;
            case 123:
                addr = fetchWord() + this.indexY;
                this.operand = readMemory(addr);
                break;
            case 127:
                addr = fetchWord() + this.indexX;
                this.operand = readMemory(addr);
                break;
            default:
                break;
        }
        if ((this.operand & 0x1) == 1) {
            this.statusFlags |= 1;
        }
        this.operand = this.operand >> 1 | carry;
        if ((this.operand & 0xFF) == 0) {
            this.statusFlags |= 2;
        }
        if ((this.operand & 0x80) == 128) {
            this.statusFlags |= 128;
        }
        switch (opcode) {
            case 99:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 8;
                break;
            case 103:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 5;
                break;
            case 111:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 6;
                break;
            case 115:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 8;
                break;
            case 119:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 6;
                break;
            case 123:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 7;
                break;
            case 127:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 7;
                break;
            default:
        }
        int tmp = this.accumulator;
        if ((this.statusFlags & 0x1) != 0) {
            tmp++;
        }
        tmp += this.operand;
        this.statusFlags &= 0xC;
        if ((tmp & 0x100) != 0) {
            this.statusFlags |= 1;
        }
        this.accumulator = (tmp & 0xFF);
        if ((this.accumulator & 0x80) == 128) {
            this.statusFlags |= 128;
        }
        if ((this.accumulator & 0xFF) == 0) {
            this.statusFlags |= 2;
        }
    }

    /**
     * Rotates right through carry: the old C enters bit 7 and the old bit 0 becomes C, using the
     * same flag mask as rol. Example: 0x01 with C clear gives 0x00 with C and Z set, and 0x02 with
     * C set gives 0x81 with N set.
     */
    private void ror() {
        int addr = 0;
        int carry = 0;
        if ((this.statusFlags & 0x1) != 0) {
            carry = 128;
        }
        this.statusFlags &= 0x5c;
        switch (opcode) {
            case 102:
                addr = fetchByte();
                this.operand = (readMemory(addr));
                break;
            case 106:
                this.operand = (this.accumulator);
                break;
            case 110:
                addr = fetchWord();
                this.operand = readMemory(addr);
                // Absolute mode writes the old byte back before the result, like the other
                // absolute shifts and rotates.
                writeIoRegister(addr, this.operand);
                break;
            case 118:
                addr = (fetchByte() + this.indexX & 0xFF);
                this.operand = (readMemory(addr));
                break;
            case 126:
                addr = (fetchWord() + this.indexX);
                this.operand = (readMemory(addr));
                break;
            default:
                break;
        }
        if ((this.operand & 0x1) == 1) {
            this.statusFlags |= 1;
        }
        this.operand >>= 1;
        this.operand |= carry;
        this.operand &= 255;

        if ((this.operand & 0xFF) == 0) {
            this.statusFlags |= 2;
        }
        if ((this.operand & 0x80) == 128) {
            this.statusFlags |= 128;
        }
        switch (opcode) {
            case 102:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 5;
                break;
            case 106:
                this.accumulator = this.operand;
                this.remainingCycles = 2;
                break;
            case 110:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 6;
                break;
            case 118:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 6;
                break;
            case 126:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 7;
                break;
            default:
        }
    }

    /**
     * Pulls the address jsr pushed and adds 1, wrapping at 0xFFFF, so execution resumes after the
     * jsr operand.
     */
    private void rts() {
        this.programCounter = pullWord();
        this.programCounter = (this.programCounter + 1 & 0xFFFF);
        this.remainingCycles = 6;
    }

    /**
     * A becomes (A | 0xEE) & immediate, is copied to X, and sets N and Z. Example: A 0x01 with
     * immediate 0x0F gives 0xEF & 0x0F = 0x0F.
     */
    private void xaa() {
        this.accumulator |= 238;
        this.accumulator &= fetchByte();
        this.indexX = this.accumulator;
        this.remainingCycles = 2;
        setNzFlags(this.accumulator);
    }

    /**
     * Subtracts the immediate from A & X and stores the difference in X. C is set when A & X >=
     * the immediate, and N and Z follow the difference. Mask 0x5C keeps V. Example: A & X 0x30
     * minus 0x10 gives X 0x20 with C set.
     */
    private void sbx() {
        int tmp = this.accumulator & this.indexX;
        this.operand = fetchByte();
        this.remainingCycles = 2;
        this.statusFlags &= 0x5c;
        if (tmp >= this.operand) {
            this.statusFlags |= 1;
        }
        tmp -= this.operand;
        this.indexX = tmp;
        if ((tmp & 0x80) != 0) {
            this.statusFlags |= 128;
        }
        if ((tmp & 0xFF) == 0) {
            this.statusFlags |= 2;
        }
    }

    /**
     * A becomes (A & immediate) >> 1. C gets bit 0 of the AND and Z the result, and N is cleared
     * by mask 0x4C. Example: A 0x0F with 0x03 gives 0x01 with C set.
     */
    private void alr() {
        this.statusFlags &= 0x4c;
        int value = this.accumulator & fetchByte();
        if ((value & 0x1) == 1) {
            this.statusFlags |= 1;
        }
        value >>= 1;
        if ((value & 0xFF) == 0) {
            this.statusFlags |= 2;
        }
        this.accumulator = value;
        this.remainingCycles = 2;
    }

    /**
     * C ends as a copy of N from the AND: A 0xFF with immediate 0x80 sets both N and C.
     */
    private void anc() {
        this.accumulator &= fetchByte();
        this.remainingCycles = 2;
        setNzFlags(this.accumulator);
        this.statusFlags &= -2;
        if ((this.statusFlags & 0x80) != 0) {
            this.statusFlags |= 1;
        }
    }

    /**
     * Writes Y & (high byte of the base + 1) to base + X, and changes no flags. Base 0x12F0 stores
     * Y & 0x13.
     */
    private void shy() {
        this.remainingCycles = 5;
        int addr = fetchWord();
        int value = this.indexY & (addr >> 8) + 1 & 0xFF;
        writeIoRegister(addr + this.indexX, value);
    }

    /**
     * Mask 0x4C clears C, Z, bit 4, bit 5 and N. C takes the old bit 7, and the mask to 0xFE keeps
     * 8 bits, since bit 0 is always 0 after the shift. Example: 0xC0 gives 0x80 with C and N set.
     */
    private void asl() {
        int value = 0;
        int addr = 0;
        this.statusFlags &= 0x4c;
        switch (opcode) {
            case 6:
                addr = fetchByte();
                value = (readMemory(addr));
                break;
            case 10:
                value = (this.accumulator);
                break;
            case 14:
                addr = fetchWord();
                value = readMemory(addr);
                // Absolute mode writes the old byte back before the result, so registers with
                // write effects see both writes.
                writeIoRegister(addr, value);
                break;
            case 22:
                addr = (fetchByte() + this.indexX & 0xFF);
                value = (readMemory(addr));
                break;
            case 30:
                addr = (fetchWord() + this.indexX);
                value = (readMemory(addr));
                break;
            default:
                break;
        }
        if ((value & 0x80) == 128) {
            this.statusFlags |= 1;
        }
        value <<= 1;
        value &= 254;
        if ((value & 0xFF) == 0) {
            this.statusFlags |= 2;
        }
        if ((value & 0x80) == 128) {
            this.statusFlags |= 128;
        }
        switch (opcode) {
            case 6:
                writeIoRegister(addr, value);
                this.remainingCycles = 5;
                break;
            case 10:
                this.accumulator = value;
                this.remainingCycles = 2;
                break;
            case 14:
                writeIoRegister(addr, value);
                this.remainingCycles = 6;
                break;
            case 22:
                writeIoRegister(addr, value);
                this.remainingCycles = 6;
                break;
            case 30:
                writeIoRegister(addr, value);
                this.remainingCycles = 7;
                break;
            default:
        }
    }

    /**
     * A becomes X & immediate. The old value of A plays no part.
     */
    private void ane() {
        this.accumulator = (this.indexX & fetchByte());
        this.remainingCycles = 2;
        setNzFlags(this.accumulator);
    }

    /**
     * flags holds the status from before the add, so the carry read later is the incoming one. In
     * binary mode the sum is A + operand + C, and C comes from bit 8. V is set when the
     * sign-extended sum leaves -128 to 127. 0x50 + 0x50 gives 160 and sets V. 0x90 + 0x90 gives
     * -224, setting V and C and leaving A 0x20.
     */
    private void adc() {
        int tmp = 0;
        int addr = 0;
        int flags = this.statusFlags;
        this.accumulator &= 0xFF;
        switch (opcode) {
            case 105:
                tmp = (this.operand = fetchByte());
                this.remainingCycles = 2;
                break;
            case 101:
                addr = fetchByte();
                tmp = (this.operand = readMemory(addr));
                this.remainingCycles = 3;
                break;
            case 117:
                addr = (fetchByte() + this.indexX & 0xFF);
                tmp = (this.operand = readMemory(addr));
                this.remainingCycles = 4;
                break;
            case 97:
                addr = (fetchByte());
                addr += this.indexX;
                addr = readWord((addr & 0xFF));

                tmp = (this.operand = readMemory(addr));
                this.remainingCycles = 6;
                break;
            case 113: {
                addr = (fetchByte());
                addr = readWord(addr);
                int opc = addr & 0xFF00;
                addr += this.indexY;

                tmp = (this.operand = readMemory(addr));
                this.remainingCycles = ((addr & 0xFF00) != opc ? 6 : 5);
                break;
            }
            case 109:
                addr = fetchWord();

                tmp = (this.operand = readMemory(addr));
                this.remainingCycles = 4;
                break;
            case 125: {
                addr = fetchWord();
                int opc = addr & 0xFF00;
                addr += this.indexX;

                tmp = (this.operand = readMemory(addr));
                this.remainingCycles = ((addr & 0xFF00) != opc ? 5 : 4);
                break;
            }
            case 121: {
                addr = fetchWord();
                int opc = addr & 0xFF00;
                addr += this.indexY;

                tmp = (this.operand = readMemory(addr));
                this.remainingCycles = ((addr & 0xFF00) != opc ? 5 : 4);
                break;
            }
            default:
                break;
        }
        // Sign-extended sum, used for the overflow flag.
        int a = this.accumulator & 0xFF;
        if ((a & 0x80) != 0) {
            a |= 0xFFFFFF00;
        }
        int b = tmp & 0xFF;
        if ((b & 0x80) != 0) {
            b |= 0xFFFFFF00;
        }
        int result = a + b;
        int sum;
        // Decimal mode adds the operand and the old C with addBcd, then adds A to that. C is set
        // when either step carries. Example: A 0x19 and operand 0x01 with C clear give 0x01 first,
        // then 1 + 9 = 10 becomes low digit 0 with a carry and high digit 2, so the result is
        // 0x20. V still comes from the binary sum.
        if ((this.statusFlags & 0x8) != 0) {
            int legacy_carry = ((flags & 0x1) != 0 ? 1 : 0);

            sum = addBcd(tmp, legacy_carry);
            int carry = (sum & 0x100) != 0 ? 1 : 0;
            sum &= 255;
            sum = addBcd(sum, this.accumulator);
            if (carry == 1) {
                sum |= 256;
            }
        } else {
            sum = (tmp & 0xFF);
            sum += (this.accumulator & 0xFF);
            if ((flags & 0x1) != 0) {
                sum++;
            }
        }
        if ((flags & 0x1) != 0) {
            result++;
        }
        this.statusFlags &= 0xC;
        if ((sum & 0x100) != 0) {
            this.statusFlags |= 1;
        }
        if ((result > 127) || (result < -128)) {
            this.statusFlags |= 0x40;
        }
        this.accumulator = (sum & 0xFF);
        if ((this.accumulator & 0x80) == 128) {
            this.statusFlags |= 128;
        }
        if (this.accumulator == 0) {
            this.statusFlags |= 2;
        }
    }

    /**
     * Adds two packed BCD bytes digit by digit, with no carry in. A low digit over 9 drops by 10
     * and carries, and a high digit over 9 drops by 10 and sets bit 8. Example: 0x58 + 0x46: 8 + 6
     * = 14 gives 4 with a carry, and 5 + 4 + 1 = 10 gives 0 with 0x100, so the result is 0x104.
     */
    private static int addBcd(int a, int aluB) {
        int b = (a & 0xF) + (aluB & 0xF);

        int bcarry;

        if (b > 9) {
            b -= 10;
            bcarry = 1;
        } else {
            bcarry = 0;
        }
        int high = ((a & 0xF0) >> 4) + ((aluB & 0xF0) >> 4) + bcarry;
        if (high > 9) {
            high = (high - 10 << 4) + 256;
        } else {
            high <<= 4;
        }
        return b + high;
    }

    /**
     * Opcode 108 reads its target through readWord, so a pointer in 0x8000 to 0xFFFF comes from
     * rom when it is mapped.
     */
    private void jmp() {
        switch (opcode) {
            case 76:
                this.programCounter = fetchWord();
                this.remainingCycles = 3;
                break;
            case 108:
                // The pointer's second byte comes from pointer + 1 with no page wrap, so pointer
                // 0x12FF reads 0x12FF and 0x1300.
                this.programCounter = readWord(fetchWord());
                this.remainingCycles = 5;
                break;
            default:
        }
    }

    private void isc() {
        int addr;
        int borrow = 1;
        if ((this.statusFlags & 0x1) != 0) {
            borrow--;
        }
        switch (opcode) {
            case 231:
                addr = fetchByte();
                this.operand = readMemory(addr) + 1;
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 5;
                break;
            case 247:
                addr = fetchByte() + this.indexX & 0xFF;
                this.operand = readMemory(addr) + 1;
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 6;
                break;
            case 227:
                addr = readWord(fetchByte() + this.indexX & 0xFF);
                this.operand = readMemory(addr) + 1;
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 8;
                break;
            case 255:
                addr = fetchWord() + this.indexX;
                this.operand = readMemory(addr) + 1;
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 7;
                break;
            case 239:
                addr = fetchWord();
                this.operand = readMemory(addr) + 1;
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 6;
                break;
            case 251:
                addr = fetchWord() + this.indexY;
                this.operand = readMemory(addr) + 1;
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 7;
                break;
            case 243:
                addr = readWord(fetchByte()) + this.indexY;
                this.operand = readMemory(addr) + 1;
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 8;
                break;
            default:
                break;
        }
        // C starts set and is cleared when the 8-bit result is greater than A, or equal to A after
        // subtracting 0xFF with a borrow, which takes away a full 256. Example: memory 0x0F and A
        // 0x20 with C set give operand 0x10 and result 0x10, and C stays set.
        this.statusFlags &= 0xD;
        this.statusFlags |= 1;

        int result = this.accumulator - this.operand - borrow & 0xFF;
        if (result > this.accumulator) {
            this.statusFlags &= 0xFFFFFFFE;
        }
        if ((result == this.accumulator) && ((this.operand & 0xFF) == 255) && (borrow == 1)) {
            this.statusFlags &= 0xFFFFFFFE;
        }
        this.accumulator = result;
        setNzFlags(this.accumulator);
    }

    /**
     * Decrements a memory byte, writes it back, then compares A with the result as cmp does.
     * Memory 0x00 gives -1, which is stored as 0xFF and compared as 0xFF.
     */
    private void dcp() {
        int addr;
        switch (opcode) {
            case 215:
                addr = fetchByte() + this.indexX & 0xFF;
                this.operand = readMemory(addr) - 1;
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 6;
                break;
            case 199:
                addr = fetchByte();
                this.operand = readMemory(addr) - 1;
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 5;
                break;
            case 223:
                addr = fetchWord() + this.indexX;
                this.operand = readMemory(addr) - 1;
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 7;
                break;
            case 195:
                addr = readWord(fetchByte() + this.indexX & 0xFF);
                this.operand = readMemory(addr) - 1;
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 8;
                break;
            case 207:
                addr = fetchWord();
                this.operand = readMemory(addr) - 1;
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 6;
                break;
            case 219:
                addr = fetchWord() + this.indexY;
                this.operand = readMemory(addr) - 1;
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 7;
                break;
            case 211:
                addr = readWord(fetchByte()) + this.indexY;
                this.operand = readMemory(addr) - 1;
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 8;
                break;
            default:
                break;
        }
        // Mask 0x5C keeps V. C is set when A >= the byte, and N and Z follow A - byte.
        this.operand &= 0xFF;
        this.statusFlags &= 0x5c;
        if (this.accumulator >= this.operand) {
            this.statusFlags |= 1;
        }
        int tmp = this.accumulator - this.operand;
        if ((tmp & 0x80) != 0) {
            this.statusFlags |= 128;
        }
        if ((tmp & 0xFF) == 0) {
            this.statusFlags |= 2;
        }
    }

    /**
     * Opcode 206 writes the old byte and then the decremented one, so registers with write effects
     * see both; the other modes write once. N and Z use the low byte, so 0x00 becomes 0xFF with N
     * set.
     */
    private void dec() {
        int tmp = 0;
        int addr = 0;
        switch (opcode) {
            case 206:
                addr = fetchWord();

                tmp = readMemory(addr);

                writeIoRegister(addr, tmp);
                tmp -= 1;
                writeIoRegister(addr, tmp);
                this.remainingCycles = 6;
                break;
            case 198:
                addr = fetchByte();

                tmp = (readMemory(addr)) - 1;
                writeIoRegister(addr, tmp);
                this.remainingCycles = 5;
                break;
            case 214:
                addr = fetchByte() + this.indexX & 0xFF;

                tmp = (readMemory(addr)) - 1;
                writeIoRegister(addr, tmp);
                this.remainingCycles = 6;
                break;
            case 222:
                addr = fetchWord();

                tmp = (readMemory(addr + this.indexX)) - 1;
                writeIoRegister(addr + this.indexX, tmp);
                this.remainingCycles = 7;
                break;
            default:
                break;
        }
        setNzFlags(tmp & 0xFF);
    }

    /**
     * Compares Y with an operand. C is set when Y >= operand, N comes from bit 7 of the
     * difference, and Z is set when they are equal. Mask 0x5C keeps V. Example: Y 0x10 against
     * 0x20 gives -16, so C is clear and N is set.
     */
    private void cpy() {
        int val = 0;
        switch (opcode) {
            case 192:
                val = (fetchByte());
                this.remainingCycles = 2;
                break;
            case 196:
                val = (readMemory(fetchByte()));
                this.remainingCycles = 3;
                break;
            case 204:
                val = (readMemory(fetchWord()));
                this.remainingCycles = 4;
                break;
            default:
                break;
        }
        this.indexY &= 0xFF;
        this.statusFlags &= 0x5c;
        if (this.indexY >= val) {
            this.statusFlags |= 1;
        }
        int tmp = this.indexY - val;
        if ((tmp & 0x80) != 0) {
            this.statusFlags |= 128;
        }
        if ((tmp & 0xFF) == 0) {
            this.statusFlags |= 2;
        }
    }

    /**
     * Opcode 238 writes the old byte and then the new one; the other modes write once. From 0xFF,
     * operand reaches 0x100, which stores as 0x00 and makes setNzFlags set Z.
     */
    private void inc() {
        int addr = 0;
        switch (opcode) {
            case 230:
                addr = fetchByte();
                this.operand = (readMemory(addr));
                this.operand += 1;
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 5;
                break;
            case 246:
                addr = fetchByte();
                this.operand = (readMemory(addr + this.indexX & 0xFF));
                this.operand += 1;
                writeIoRegister(addr + this.indexX & 0xFF, this.operand);
                this.remainingCycles = 6;
                break;
            case 238:
                addr = fetchWord();

                this.operand = readMemory(addr);
                writeIoRegister(addr, this.operand);
                this.operand += 1;

                writeIoRegister(addr, this.operand);
                this.remainingCycles = 6;
                break;
            case 254:
                addr = fetchWord() + this.indexX;
                this.operand = (readMemory(addr));
                this.operand += 1;
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 7;
                break;
            default:
                break;
        }
        setNzFlags(this.operand);
    }

    /**
     * Works like cpy, comparing X instead of Y.
     */
    private void cpx() {
        int tmp = 0;
        switch (opcode) {
            case 228:
                tmp = (readMemory(fetchByte()));
                this.remainingCycles = 3;
                break;
            case 224:
                tmp = (fetchByte());
                this.remainingCycles = 2;
                break;
            case 236:
                tmp = (readMemory(fetchWord()));
                this.remainingCycles = 4;
                break;
            default:
                break;
        }
        this.indexX &= 0xFF;
        this.statusFlags &= 0x5c;
        if (this.indexX >= tmp) {
            this.statusFlags |= 1;
        }
        tmp = this.indexX - tmp;
        if ((tmp & 0x80) != 0) {
            this.statusFlags |= 128;
        }
        if ((tmp & 0xFF) == 0) {
            this.statusFlags |= 2;
        }
    }

    /**
     * Loads A and X with the same byte and sets N and Z from it. Opcodes 191 and 179 have fixed
     * costs with no page-crossing cycle.
     */
    private void lax() {
        switch (opcode) {
            case 175:
                this.accumulator = (readMemory(fetchWord()));
                this.indexX = this.accumulator;
                this.remainingCycles = 4;
                break;
            case 167:
                this.accumulator = (readMemory(fetchByte()));
                this.indexX = this.accumulator;
                this.remainingCycles = 3;
                break;
            case 191:
                this.accumulator = (readMemory(fetchWord() + this.indexY));
                this.indexX = this.accumulator;
                this.remainingCycles = 4;
                break;
            case 179:
                this.accumulator = (readMemory(readWord(fetchByte()) + this.indexY));
                this.indexX = this.accumulator;
                this.remainingCycles = 5;
                break;
            case 163:
                this.accumulator = (readMemory(readWord(fetchByte() + this.indexX & 0xFF)));
                this.indexX = this.accumulator;
                this.remainingCycles = 6;
                break;
            case 183:
                this.accumulator = (readMemory(fetchByte() + this.indexX & 0xFF));
                this.indexX = this.accumulator;
                this.remainingCycles = 4;
                break;
            default:
                break;
        }
        setNzFlags(this.accumulator);
    }

    /**
     * Adds a cycle when base + Y crosses a page. Base 0x10F0 with Y 0x20 reads 0x1110 and costs 5.
     */
    private void ldxAbsoluteY() {
        int addr = fetchWord();
        int oldAddr = addr & 0xFF00;
        this.indexX = (readMemory(addr + this.indexY));
        this.remainingCycles = ((addr + this.indexY & 0xFF00) != oldAddr ? 5 : 4);
        setNzFlags(this.indexX);
    }

    /**
     * Covers only the indexed and indirect loads. Immediate, zero-page and absolute loads are
     * handled inline in executeInstruction.
     */
    private void lda() {
        switch (opcode) {
            case 189: {
                int addr = fetchWord();
                int oldAddr = addr & 0xFF00;
                this.accumulator = (readMemory(addr + this.indexX));
                this.remainingCycles = ((addr + this.indexX & 0xFF00) != oldAddr ? 5 : 4);
                break;
            }
            case 185: {
                int addr = fetchWord();
                int oldAddr = addr & 0xFF00;
                this.accumulator = (readMemory(addr + this.indexY));
                this.remainingCycles = ((addr + this.indexY & 0xFF00) != oldAddr ? 5 : 4);
                break;
            }
            case 161:
                this.accumulator = (readMemory(readWord(fetchByte() + this.indexX & 0xFF)));
                this.remainingCycles = 6;
                break;
            case 177: {
                int addr = readWord(fetchByte());
                int oldAddr = addr & 0xFF00;
                this.accumulator = (readMemory(addr + this.indexY));
                this.remainingCycles = ((addr + this.indexY & 0xFF00) != oldAddr ? 6 : 5);
                break;
            }
            default:
                break;
        }
        setNzFlags(this.accumulator);
    }

    /**
     * Adds a cycle when base + X crosses a page, like ldxAbsoluteY.
     */
    private void ldyAbsoluteX() {
        int addr = fetchWord();
        int oldAddr = addr & 0xFF00;
        this.indexY = (readMemory(addr + this.indexX));
        this.remainingCycles = ((addr + this.indexX & 0xFF00) != oldAddr ? 5 : 4);
        setNzFlags(this.indexY);
    }

    /**
     * Skips one operand byte without reading it, so no read side effect happens. Every opcode that
     * maps here costs 3 cycles.
     */
    private void nop() {
        this.programCounter = (this.programCounter + 1 & 0xFFFF);
        this.remainingCycles = 3;
    }

    // NOP variants that skip a two-byte operand.
    private void nopAbsolute() {
        this.programCounter = (this.programCounter + 2 & 0xFFFF);
        this.remainingCycles = 4;
    }

    /**
     * Opcode 150 indexes by Y and wraps within the zero page.
     */
    private void stx() {
        int addr = -1;
        switch (opcode) {
            case 134:
                addr = fetchByte();
                this.remainingCycles = 3;
                writeIoRegister(addr, this.indexX);
                break;
            case 142:
                addr = fetchWord();
                this.remainingCycles = 4;
                writeIoRegister(addr, this.indexX);
                break;
            case 150:
                addr = fetchByte();
                this.remainingCycles = 4;
                writeIoRegister(addr + this.indexY & 0xFF, this.indexX);
                break;
            default:
                return;
        }
    }

    /**
     * Opcode 148 indexes by X and wraps within the zero page.
     */
    private void sty() {
        int addr = -1;
        switch (opcode) {
            case 132:
                addr = fetchByte();
                this.remainingCycles = 3;
                writeIoRegister(addr, this.indexY);
                break;
            case 140:
                addr = fetchWord();
                this.remainingCycles = 4;
                writeIoRegister(addr, this.indexY);
                break;
            case 148:
                addr = fetchByte();
                this.remainingCycles = 4;
                writeIoRegister(addr + this.indexX & 0xFF, this.indexY);
                break;
            default:
                return;
        }
    }

    /**
     * Uses the same addressing and page-crossing cycle rules as eor, with A &= the byte.
     */
    private void and() {
        int addr = 0;
        int oldAddr = 0;
        switch (opcode) {
            case 33:
                addr = readWord(fetchByte() + this.indexX & 0xFF);
                this.accumulator &= readMemory(addr);
                this.remainingCycles = 6;
                break;
            case 37:
                addr = fetchByte();
                this.accumulator &= readMemory(addr);
                this.remainingCycles = 3;
                break;
            case 41:
                this.accumulator &= fetchByte();
                this.remainingCycles = 2;
                break;
            case 45:
                addr = fetchWord();
                this.accumulator &= readMemory(addr);
                this.remainingCycles = 4;
                break;
            case 49:
                addr = readWord(fetchByte());
                oldAddr = addr & 0xFF00;
                this.accumulator &= readMemory(addr + this.indexY);
                this.remainingCycles = ((addr + this.indexY & 0xFF00) != oldAddr ? 6 : 5);
                break;
            case 53:
                addr = fetchByte();
                this.accumulator &= readMemory(addr + this.indexX & 0xFF);
                this.remainingCycles = 4;
                break;
            case 57:
                addr = fetchWord();
                oldAddr = addr & 0xFF00;
                this.accumulator &= readMemory(addr + this.indexY);
                this.remainingCycles = ((addr + this.indexY & 0xFF00) != oldAddr ? 5 : 4);
                break;
            case 61:
                addr = fetchWord();
                oldAddr = addr & 0xFF00;
                this.accumulator &= readMemory(addr + this.indexX);
                this.remainingCycles = ((addr + this.indexX & 0xFF00) != oldAddr ? 5 : 4);
                break;
            default:
                break;
        }
        setNzFlagsFromValue(this.accumulator);
    }

    /**
     * Rotates memory left through carry, writes it back and ANDs it into A. C comes from the old
     * bit 7, and N and Z come from the rotated byte, not from the new A. Opcode 47 writes the old
     * byte first, like the other absolute read-modify-write modes.
     */
    private void rla() {
        int addr = 0;
        int legacyCarry = 0;
        if ((this.statusFlags & 0x1) != 0) {
            legacyCarry = 1;
        }
        this.statusFlags &= 0x4c;
        switch (opcode) {
            case 35:
                addr = readWord(fetchByte() + this.indexX & 0xFF);
                this.operand = readMemory(addr);
                break;
            case 39:
                addr = fetchByte();
                this.operand = readMemory(addr);
                break;
            case 47:
                addr = fetchWord();
                this.operand = readMemory(addr);
                writeIoRegister(addr, this.operand);
                break;
            case 51:
                addr = readWord(fetchByte()) + this.indexY;
                this.operand = readMemory(addr);
                break;
            case 55:
                addr = fetchByte() + this.indexX & 0xFF;
                this.operand = readMemory(addr);
                break;
            case 59:
                addr = fetchWord() + this.indexY;
                this.operand = readMemory(addr);
                break;
            case 63:
                addr = fetchWord() + this.indexX;
                this.operand = readMemory(addr);
                break;
            default:
                break;
        }
        if ((this.operand & 0x80) == 128) {
            this.statusFlags |= 1;
        }
        this.operand <<= 1;
        this.operand |= legacyCarry;
        if ((this.operand & 0xFF) == 0) {
            this.statusFlags |= 2;
        }
        if ((this.operand & 0x80) == 128) {
            this.statusFlags |= 128;
        }
        this.accumulator &= this.operand;
        switch (opcode) {
            case 35:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 8;
                break;
            case 39:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 5;
                break;
            case 47:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 6;
                break;
            case 51:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 8;
                break;
            case 55:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 6;
                break;
            case 59:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 7;
                break;
            case 63:
                writeIoRegister(addr, this.operand);
                this.remainingCycles = 7;
                break;
            default:
        }
    }

    /**
     * Opcodes 5 and 9, zero-page and immediate, are handled inline in executeInstruction. Indexed
     * modes add a cycle on a page crossing, as in eor.
     */
    private void ora() {
        int addr = 0;
        switch (opcode) {
            case 13:
                addr = fetchWord();

                this.accumulator |= readMemory(addr);
                this.remainingCycles = 4;
                break;
            case 21:
                addr = fetchByte();

                this.accumulator |= readMemory(addr + this.indexX & 0xFF);
                this.remainingCycles = 4;
                break;
            case 29: {
                addr = fetchWord();
                int oldAddr = addr & 0xFF00;

                this.accumulator |= readMemory(addr + this.indexX);
                this.remainingCycles = ((addr + this.indexX & 0xFF00) != oldAddr ? 5 : 4);
                break;
            }
            case 17:
                addr = fetchByte();
                addr = readWord(addr);
                this.accumulator |= readMemory(addr + this.indexY);
                this.remainingCycles = ((addr + this.indexY & 0xFF00) != (addr & 0xFF00) ? 6 : 5);
                break;
            case 25: {
                addr = fetchWord();
                int oldAddr = addr & 0xFF00;

                this.accumulator |= readMemory(addr + this.indexY);
                this.remainingCycles = ((addr + this.indexY & 0xFF00) != oldAddr ? 5 : 4);
                break;
            }
            case 1: {
                addr = fetchByte();
                int val = (addr + this.indexX & 0xFF);
                val = readWord(val);
                this.accumulator |= readMemory(val);
                this.remainingCycles = 6;
                break;
            }
            default:
                break;
        }
        setNzFlags(this.accumulator);
    }

    /**
     * A and X both get the byte at base + Y ANDed with the stack pointer. The stack pointer itself
     * keeps its value, and only its low byte can survive the AND.
     */
    private void las() {

        int addr = fetchWord();
        int oldAddr = addr & 0xFF00;
        int val = this.stackPointer & readMemory(addr + this.indexY);
        this.accumulator = val;
        this.indexX = this.accumulator;
        this.remainingCycles = ((addr + this.indexY & 0xFF00) != oldAddr ? 5 : 4);
        setNzFlags(this.accumulator);
    }

    /**
     * Compares A with an immediate or memory byte, using the same flag rules as cpy: A 0x40
     * against 0x40 sets C and Z.
     */
    private void cmp() {
        switch (opcode) {
            case 205:
                this.operand = (readMemory(fetchWord()));
                this.remainingCycles = 4;
                break;
            case 213:
                this.operand = (readMemory(fetchByte() + this.indexX & 0xFF));
                this.remainingCycles = 4;
                break;
            case 193:
                this.operand = (readMemory(readWord(fetchByte() + this.indexX & 0xFF)));
                this.remainingCycles = 6;
                break;
            case 209: {
                int addr = readWord(fetchByte());
                int opc = addr & 0xFF00;
                this.operand = (readMemory(addr + this.indexY));
                this.remainingCycles = ((addr + this.indexY & 0xFF00) != opc ? 6 : 5);
                break;
            }
            case 221: {
                int addr = fetchWord();
                int opc = addr & 0xFF00;
                this.operand = (readMemory(addr + this.indexX));
                this.remainingCycles = ((addr + this.indexX & 0xFF00) != opc ? 5 : 4);
                break;
            }
            case 217: {
                int addr = fetchWord();
                int opc = addr & 0xFF00;
                this.operand = (readMemory(addr + this.indexY));
                this.remainingCycles = ((addr + this.indexY & 0xFF00) != opc ? 5 : 4);
                break;
            }
            case 197:
                this.operand = (readMemory(fetchByte()));
                this.remainingCycles = 3;
                break;
            case 201:
                this.operand = (fetchByte());
                this.remainingCycles = 2;
                break;
            default:
                break;
        }
        this.accumulator &= 0xFF;
        this.statusFlags &= 0x5c;
        if (this.accumulator >= this.operand) {
            this.statusFlags |= 1;
        }
        int result = this.accumulator - this.operand;
        if ((result & 0x80) != 0) {
            this.statusFlags |= 128;
        }
        if ((result & 0xFF) == 0) {
            this.statusFlags |= 2;
        }
    }

    /**
     * Branches when V is clear, with the same cycle rule as bpl.
     */
    private void bvc() {
        int offset = fetchByte();
        if ((this.statusFlags & 0x40) == 0) {
            int opc = this.programCounter & 0xFF00;
            addRelative(offset);
            this.remainingCycles = ((this.programCounter & 0xFF00) != opc ? 4 : 3);
        } else {
            this.remainingCycles = 2;
        }
    }

    /**
     * Branches when V is set, with the same cycle rule as bpl.
     */
    private void bvs() {
        int offset = fetchByte();
        if ((this.statusFlags & 0x40) == 64) {
            int opc = this.programCounter & 0xFF00;
            addRelative(offset);
            this.remainingCycles = ((this.programCounter & 0xFF00) != opc ? 4 : 3);
        } else {
            this.remainingCycles = 2;
        }
    }

    /**
     * -65 is ~0x40, so only V is cleared.
     */
    private void clv() {
        this.statusFlags &= -65;
        this.remainingCycles = 2;
    }

    /**
     * -5 is ~0x04, so only the interrupt-disable bit is cleared.
     */
    private void cli() {
        this.statusFlags &= -5;
        this.remainingCycles = 2;
    }

    /**
     * -9 is ~0x08, so decimal mode is turned off.
     */
    private void cld() {
        this.statusFlags &= -9;
        this.remainingCycles = 2;
    }

    /**
     * borrow is 1 when C is clear. Opcode 235 takes its immediate exactly as opcode 233 does.
     */
    private void sbc() {
        int addr = 0;
        int borrow = 1;
        if ((this.statusFlags & 0x1) != 0) {
            borrow--;
        }
        this.accumulator &= 0xFF;
        switch (opcode) {
            case 235:
                this.operand = fetchByte();
                this.remainingCycles = 2;
                break;
            case 233:
                this.operand = fetchByte();
                this.remainingCycles = 2;
                break;
            case 237:
                this.operand = (readMemory(fetchWord()));
                this.remainingCycles = 4;
                break;
            case 245:
                this.operand = (readMemory(fetchByte() + this.indexX & 0xFF));
                this.remainingCycles = 4;
                break;
            case 225:
                this.operand = (readMemory(readWord(fetchByte() + this.indexX & 0xFF)));
                this.remainingCycles = 6;
                break;
            case 241:
                addr = readWord(fetchByte());
                this.operand = (readMemory(addr + this.indexY));
                this.remainingCycles = ((addr + this.indexY & 0xFF00) != (addr & 0xFF00) ? 6 : 5);
                break;
            case 253: {
                addr = fetchWord();
                int opc = addr & 0xFF00;
                this.operand = (readMemory(addr + this.indexX));
                this.remainingCycles = ((addr + this.indexX & 0xFF00) != opc ? 5 : 4);
                break;
            }
            case 249: {
                addr = fetchWord();
                int opc = addr & 0xFF00;
                this.operand = (readMemory(addr + this.indexY));
                this.remainingCycles = ((addr + this.indexY & 0xFF00) != opc ? 5 : 4);
                break;
            }
            case 229:
                this.operand = (readMemory(fetchByte()));
                this.remainingCycles = 3;
                break;
            default:
                break;
        }
        this.statusFlags &= 0xD;
        this.statusFlags |= 1;
        int a = this.accumulator & 0xFF;
        if ((a & 0x80) != 0) {
            a |= 0xFFFFFF00;
        }
        int b = this.operand & 0xFF;
        if ((b & 0x80) != 0) {
            b |= 0xFFFFFF00;
        }
        int result = a - b - borrow;
        int mresult = (this.accumulator - this.operand - borrow & 0xFF);
        int signedResult = (result >= -128) && (result <= 127) ? 1 : 0;
        if (signedResult == 0) {
            this.statusFlags |= 64;
        }
        if (mresult > this.accumulator) {
            this.statusFlags &= 0xFFFFFFFE;
        }
        if ((mresult == this.accumulator) && (this.operand == 255) && (borrow == 1)) {
            this.statusFlags &= 0xFFFFFFFE;
        }
        // Decimal mode subtracts per nibble. A low-digit borrow, seen in bit 4 of tmp, takes 6
        // from that digit and 16 from the high part, and a high borrow in bit 8 takes 0x60.
        // Example: A 0x10 minus 0x20 gives high part -16, which trips bit 8, so -16 - 96 leaves
        // 0x90.
        if ((this.statusFlags & 0x8) == 0) {
            this.accumulator = mresult;
        } else {
            int ahigh;
            int alow;
            int tmp = (this.accumulator & 0xF) - (this.operand & 0xF) - borrow;
            if ((tmp & 0x10) != 0) {
                alow = tmp - 6 & 0xF;
                ahigh = (this.accumulator & 0xF0) - (this.operand & 0xF0) - 16;
            } else {
                alow = tmp & 0xF;
                ahigh = (this.accumulator & 0xF0) - (this.operand & 0xF0);
            }
            int bcd = alow | ahigh;
            if ((bcd & 0x100) != 0) {
                bcd -= 96;
            }
            this.accumulator = bcd & 0xFF;
        }
        setNzFlags(this.accumulator);
    }

    /**
     * Moves PC back onto the opcode, so an opcode with no case is fetched again on every call and
     * execution stays there at 2 cycles per call.
     */
    private void illegal() {
        this.programCounter = (this.programCounter - 1 & 0xFFFF);
        this.remainingCycles = 2;
    }

    /**
     * Runs one whole instruction per call and leaves its cost in remainingCycles. Nothing here
     * checks pendingInterrupt or the timers.
     */
    public final void executeInstruction() {
        this.opcode = fetchByte();
        switch (this.opcode) {
            case 0:
                brk();
                return;
            case 1:
            case 13:
            case 17:
            case 21:
            case 25:
            case 29:
                ora();
                return;
            case 3:
            case 7:
            case 15:
            case 19:
            case 23:
            case 27:
            case 31:
                slo();
                return;
            // NOPs with a one-byte operand. nop() skips the operand without reading it.
            case 4:
            case 20:
            case 52:
            case 68:
            case 84:
            case 100:
            case 116:
            case 128:
            case 130:
            case 194:
            case 212:
            case 226:
            case 244:
                nop();
                return;
            case 5:
                // Zero-page OR into A, handled inline.
                this.accumulator |= readMemory(fetchByte());
                this.remainingCycles = 3;
                setNzFlags(this.accumulator);
                return;
            case 6:
            case 10:
            case 14:
            case 22:
            case 30:
                asl();
                return;
            // Pushes status as it is, without setting bit 4 on the pushed copy.
            case 8:
                pushByte(this.statusFlags);
                this.remainingCycles = 3;
                return;
            case 9:
                this.accumulator |= fetchByte();
                this.remainingCycles = 2;
                setNzFlags(this.accumulator);
                return;
            case 11:
            case 43:
                anc();
                return;
            case 12:
            case 28:
            case 60:
            case 92:
            case 124:
            case 220:
            case 252:
                nopAbsolute();
                return;
            case 16:
                bpl();
                return;
            case 24:
                clc();
                return;
            // One-byte NOPs that only set the cycle count.
            case 26:
            case 58:
            case 90:
            case 122:
            case 218:
            case 250:
                this.remainingCycles = 2;
                return;
            case 32:
                jsr();
                return;
            case 33:
            case 37:
            case 41:
            case 45:
            case 49:
            case 53:
            case 57:
            case 61:
                and();
                return;
            case 35:
            case 39:
            case 47:
            case 51:
            case 55:
            case 59:
            case 63:
                rla();
                return;
            case 36:
            case 44:
                bit();
                return;
            case 38:
            case 42:
            case 46:
            case 54:
            case 62:
                rol();
                return;
            // Pulls status exactly as stored, including bits 4 and 5.
            case 40:
                this.statusFlags = pullByte();
                this.remainingCycles = 4;
                return;
            case 48:
                bmi();
                return;
            // Sets carry.
            case 56:
                this.statusFlags |= 1;
                this.remainingCycles = 2;
                return;
            case 64:
                rti();
                return;
            case 65:
            case 69:
            case 73:
            case 77:
            case 81:
            case 85:
            case 89:
            case 93:
                eor();
                return;
            case 67:
            case 71:
            case 79:
            case 83:
            case 87:
            case 91:
            case 95:
                sre();
                return;
            case 70:
            case 74:
            case 78:
            case 86:
            case 94:
                lsr();
                return;
            case 72:
                pushByte(this.accumulator);
                this.remainingCycles = 3;
                return;
            case 75:
                alr();
                return;
            case 76:
            case 108:
                jmp();
                return;
            case 80:
                bvc();
                return;
            case 88:
                cli();
                return;
            case 96:
                rts();
                return;
            case 97:
            case 101:
            case 105:
            case 109:
            case 113:
            case 117:
            case 121:
            case 125:
                adc();
                return;
            case 99:
            case 103:
            case 111:
            case 115:
            case 119:
            case 123:
            case 127:
                rra();
                return;
            case 102:
            case 106:
            case 110:
            case 118:
            case 126:
                ror();
                return;
            // Pulls into A and sets N and Z from it.
            case 104:
                this.accumulator = pullByte();
                setNzFlags(this.accumulator);
                this.remainingCycles = 4;
                return;
            case 112:
                bvs();
                return;
            // Sets the interrupt-disable bit.
            case 120:
                this.statusFlags |= 4;
                this.remainingCycles = 2;
                return;
            // Stores A through a pointer read at zero-page operand + X, wrapped within 0 to 0xFF.
            case 129:
                writeIoRegister(readWord(fetchByte() + this.indexX & 0xFF), this.accumulator);
                this.remainingCycles = 6;
                return;
            case 131:
            case 135:
            case 143:
            case 151:
                sax();
                return;
            case 132:
            case 140:
            case 148:
                sty();
                return;
            case 133:
                writeIoRegister(fetchByte(), this.accumulator);
                this.remainingCycles = 3;
                return;
            case 134:
            case 142:
            case 150:
                stx();
                return;
            case 136:
                this.indexY = (this.indexY - 1 & 0xFF);
                setNzFlags(this.indexY);
                this.remainingCycles = 2;
                return;
            // Skips one operand byte without reading it.
            case 137:
                this.programCounter = (this.programCounter + 1 & 0xFFFF);
                this.remainingCycles = 2;
                return;
            case 138:
                this.accumulator = (this.indexX & 0xFF);
                setNzFlags(this.accumulator);
                this.remainingCycles = 2;
                return;
            case 139:
                ane();
                return;
            case 141:
                writeIoRegister(fetchWord(), this.accumulator);
                this.remainingCycles = 4;
                return;
            case 144:
                bcc();
                return;
            // Stores A through a zero-page pointer + Y, at a fixed 6 cycles with no page test.
            case 145:
                writeIoRegister(readWord(fetchByte()) + this.indexY, this.accumulator);
                this.remainingCycles = 6;
                return;
            case 147:
            case 159:
                ahx();
                return;
            case 149:
                writeIoRegister(fetchByte() + this.indexX & 0xFF, this.accumulator);
                this.remainingCycles = 4;
                return;
            case 152:
                this.accumulator = (this.indexY & 0xFF);
                setNzFlags(this.accumulator);
                this.remainingCycles = 2;
                return;
            case 153:
                writeIoRegister(fetchWord() + this.indexY, this.accumulator);
                this.remainingCycles = 5;
                return;
            // Keeps the stack pointer as a full address: X 0x80 gives 0x180.
            case 154:
                this.stackPointer = (this.indexX & 0xFF | 0x100);
                this.remainingCycles = 2;
                return;
            case 156:
                shy();
                return;
            case 157:
                writeIoRegister(fetchWord() + this.indexX, this.accumulator);
                this.remainingCycles = 5;
                return;
            case 160:
                this.indexY = (fetchByte());
                this.remainingCycles = 2;
                setNzFlags(this.indexY);
                return;
            case 161:
            case 177:
            case 185:
            case 189:
                lda();
                return;
            case 162:
                this.indexX = (fetchByte());
                this.remainingCycles = 2;
                setNzFlags(this.indexX);
                // Indexed stores that cost a fixed 5 cycles, whether or not a page is crossed.
                return;
            case 163:
            case 167:
            case 175:
            case 179:
            case 183:
            case 191:
                lax();
                return;
            case 164:
                this.indexY = (readMemory(fetchByte()));
                this.remainingCycles = 3;
                setNzFlags(this.indexY);
                return;
            case 165:
                this.accumulator = (readMemory(fetchByte()));
                this.remainingCycles = 3;
                setNzFlags(this.accumulator);
                return;
            case 166:
                this.indexX = (readMemory(fetchByte()));
                this.remainingCycles = 3;
                setNzFlags(this.indexX);
                return;
            case 168:
                this.indexY = (this.accumulator & 0xFF);
                setNzFlags(this.indexY);
                this.remainingCycles = 2;
                return;
            case 169:
                this.accumulator = fetchByte();
                this.remainingCycles = 2;
                setNzFlags(this.accumulator);
                return;
            case 170:
                this.indexX = (this.accumulator & 0xFF);
                setNzFlags(this.indexX);
                this.remainingCycles = 2;
                return;
            case 171:
                xaa();
                return;
            case 172:
                this.indexY = (readMemory(fetchWord()));
                this.remainingCycles = 4;
                setNzFlags(this.indexY);
                return;
            case 173:
                this.accumulator = (readMemory(fetchWord()));
                this.remainingCycles = 4;
                setNzFlags(this.accumulator);
                return;
            case 174:
                this.indexX = (readMemory(fetchWord()));
                this.remainingCycles = 4;
                setNzFlags(this.indexX);
                return;
            case 176:
                bcs();
                return;
            case 180:
                this.indexY = (readMemory(fetchByte() + this.indexX & 0xFF));
                this.remainingCycles = 4;
                setNzFlags(this.indexY);
                return;
            case 181:
                this.accumulator = (readMemory(fetchByte() + this.indexX & 0xFF));
                this.remainingCycles = 4;
                setNzFlags(this.accumulator);
                return;
            case 182:
                this.indexX = (readMemory(fetchByte() + this.indexY & 0xFF));
                this.remainingCycles = 4;
                setNzFlags(this.indexX);
                return;
            case 184:
                clv();
                return;
            // Copies only the low byte of the stack address: 0x1F0 gives X 0xF0.
            case 186:
                this.indexX = (this.stackPointer & 0xFF);
                setNzFlags(this.indexX);
                this.remainingCycles = 2;
                return;
            case 187:
                las();
                return;
            case 188:
                ldyAbsoluteX();
                return;
            case 190:
                ldxAbsoluteY();
                return;
            case 192:
            case 196:
            case 204:
                cpy();
                return;
            case 193:
            case 197:
            case 201:
            case 205:
            case 209:
            case 213:
            case 217:
            case 221:
                cmp();
                return;
            case 195:
            case 199:
            case 207:
            case 211:
            case 215:
            case 219:
            case 223:
                dcp();
                return;
            case 198:
            case 206:
            case 214:
            case 222:
                dec();
                return;
            case 200:
                this.indexY = (this.indexY + 1 & 0xFF);
                setNzFlags(this.indexY);
                this.remainingCycles = 2;
                return;
            case 202:
                this.indexX = (this.indexX - 1 & 0xFF);
                setNzFlags(this.indexX);
                this.remainingCycles = 2;
                return;
            case 203:
                sbx();
                return;
            case 208:
                bne();
                return;
            case 216:
                cld();
                return;
            case 224:
            case 228:
            case 236:
                cpx();
                return;
            case 225:
            case 229:
            case 233:
            case 235:
            case 237:
            case 241:
            case 245:
            case 249:
            case 253:
                sbc();
                return;
            case 227:
            case 231:
            case 239:
            case 243:
            case 247:
            case 251:
            case 255:
                isc();
                return;
            case 230:
            case 238:
            case 246:
            case 254:
                inc();
                return;
            case 232:
                this.indexX = (this.indexX + 1 & 0xFF);
                setNzFlags(this.indexX);
                this.remainingCycles = 2;
                return;
            case 234:
                this.remainingCycles = 2;
                return;
            case 240:
                beq();
                return;
            // Sets the decimal flag, which switches adc and sbc to BCD arithmetic.
            case 248:
                this.statusFlags |= 8;
                this.remainingCycles = 2;
                return;
            default:
                illegal();
                return;
        }
    }

    /**
     * Reloads PC from the vector word at 0xFFFC through readWord, so it comes from rom when
     * mapped. The stack goes to the top of 0x100 to 0x1FF, and A, X, Y and status to 0.
     * romEnabled and memory are left as they are.
     */
    public final void reset() {
        this.programCounter = readWord(65532) & 0xFFFF;
        this.stackPointer = 511;
        this.accumulator = 0;
        this.indexY = 0;
        this.indexX = 0;
        this.statusFlags = 0;
    }

    /**
     * Moves up before reading, wrapping 0x1FF back to 0x100. Because pushByte writes before it
     * moves down, a pull returns the byte most recently pushed.
     */
    private int pullByte() {
        this.stackPointer += 1;
        if (this.stackPointer > 511) {
            this.stackPointer -= 256;
        }
        return this.memory[this.stackPointer] & 0xFF;
    }

    /**
     * Reads the low byte first and then the high byte, matching pushWord's high-then-low order.
     * Each step wraps inside 0x100 to 0x1FF.
     */
    private int pullWord() {
        this.stackPointer += 1;
        if (this.stackPointer > 511) {
            this.stackPointer -= 256;
        }
        int temp = this.memory[this.stackPointer];
        this.stackPointer += 1;
        if (this.stackPointer > 511) {
            this.stackPointer -= 256;
        }
        temp += (this.memory[this.stackPointer] << 8);
        return temp;
    }

    /**
     * Writes at the current address, then moves down, and below 0x100 it wraps to 0x1FF. A push at
     * 0x100 writes there and leaves the pointer at 0x1FF.
     */
    public final void pushByte(int value) {
        this.memory[this.stackPointer] = (value & 0xFF);
        this.stackPointer -= 1;
        if (this.stackPointer < 256) {
            this.stackPointer = 511;
        }
    }

    /**
     * Pushes the high byte first, so the low byte ends at the lower address, where pullWord reads
     * it first. Starting at 0x1FF, pushing 0x1234 writes 0x12 at 0x1FF and 0x34 at 0x1FE and
     * leaves 0x1FD.
     */
    public final void pushWord(int value) {
        this.memory[this.stackPointer] = (value >> 8 & 0xFF);
        this.stackPointer -= 1;
        if (this.stackPointer < 256) {
            this.stackPointer = 511;
        }
        this.memory[this.stackPointer] = (value & 0xFF);
        this.stackPointer -= 1;
        if (this.stackPointer < 256) {
            this.stackPointer = 511;
        }
    }
}
