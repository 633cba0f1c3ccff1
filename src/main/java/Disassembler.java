/**
 * Renders a debugger panel for a 6502-style CPU into a 360-pixel-wide int buffer: a register
 * header, the status bits and ten disassembled instructions starting at the program counter, all
 * drawn with 8x8 glyphs read from the CPU's rom array. The constructor fills opTable, and for each
 * row drawState calls formatLine, which looks the opcode up with findOpcode and then reads the
 * operand with decodeOperand. These steps pass their results through shared public fields
 * (mnemonic, flags, operand, length, value, address, line), not return values, so they must run in
 * that order, and cpu must be set by drawState before any of them.
 */
public final class Disassembler {

    /**
     * Indexed by a nibble 0 to 15 in toHex, so position equals digit value.
     */
    public final String hexDigits = "0123456789ABCDEF";
    /**
     * Operand text for the current row, such as "#$10" or "($20),Y"; it is empty for mode 3.
     */
    public String operand;
    /**
     * The listed opcode's table flags in full, not only the mode nibble.
     */
    public int flags;
    /**
     * Current row's text, padded by formatLine to at least 19 characters so the appended value
     * column lines up.
     */
    public String line;
    /**
     * Byte count of the current instruction (1, 2 or 3), which drawState adds to step to the next
     * row.
     */
    public int length;
    /**
     * Memory byte the operand refers to, or -1 when the mode reads none or flag bit 512 is set; -1
     * tells drawState to print blanks.
     */
    public int value;
    /**
     * Effective address found by the indirect modes (4, 5, 10), otherwise -1 after formatLine
     * resets it.
     */
    public int address;
    public String mnemonic;
    public int opcode;
    /**
     * Set on each drawState call from ppu.memory; every decode and glyph read goes through it, so
     * it must be set first.
     */
    public Cpu6502 cpu;
    /**
     * Next free slot in opTable, advanced once per addOpcode call.
     */
    public int entryCount = 0;
    /**
     * Filled in the order addOpcode is called, not indexed by opcode; findOpcode searches it front
     * to back.
     */
    public LoaderState[] opTable;
    /**
     * Maps a character to a glyph tile by its position; on duplicates the first position wins,
     * e.g. '.' is tile 30, not 46.
     */
    public final String charset = "@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\u00a3].. !\"#$%&'()*+,-./0123456789:;<=>?-ABCDEFGHIJKLMNOPQRSTUVWXYZ                                                                                                     -                                                                   ";

    /**
     * Returns the first index below 255 whose charset character matches, e.g. 'A' gives 1 and ' '
     * gives 32; a character not found gives tile 0, the '@' glyph.
     */
    private int indexOfChar(char ch) {
        for (int index = 0; index < 255; index++) {
            if (charset.charAt(index) == ch) {
                return index;
            }
        }
        return 0;
    }

    /**
     * Draws one 8x8 glyph with its top-left corner at (x, y); a set bit becomes 0 and a clear bit
     * 255.
     */
    private void drawChar(int[] buffer, int x, int y, int tile) {
        // Glyphs are 8 bytes each at rom offset 20480 + tile * 8, e.g. tile 1 starts at 20488.
        int glyph = 53248 + tile * 8-32768;
        // Row-major offset in a 360-wide buffer; no bounds check, so the glyph must fit inside the
        // buffer.
        int pixel = x + y * 360;

        for (int i = 0; i < 8; i++) {
            int data = cpu.rom[glyph++];

            buffer[pixel++] = (data & 128) != 0 ? 0 : 255;
            buffer[pixel++] = (data & 64) != 0 ? 0 : 255;
            buffer[pixel++] = (data & 32) != 0 ? 0 : 255;
            buffer[pixel++] = (data & 16) != 0 ? 0 : 255;
            buffer[pixel++] = (data & 8) != 0 ? 0 : 255;
            buffer[pixel++] = (data & 4) != 0 ? 0 : 255;
            buffer[pixel++] = (data & 2) != 0 ? 0 : 255;
            buffer[pixel++] = (data & 1) != 0 ? 0 : 255;
            // Eight pixels were written, and 352 more moves to the same column one row down (8 +
            // 352 = 360).
            pixel += 352;
        }
    }

    /**
     * Draws characters left to right, 8 pixels apart, without wrapping or clipping.
     */
    public final void drawText(int[] buffer, int x, int y, String text) {
        int length = text.length();

        for (int i = 0; i < length; i++) {
            drawChar(buffer, x, y, indexOfChar(text.charAt(i)));
            x += 8;
        }
    }

    /**
     * Formats the low 16 bits of value as four upper-case hex digits, or only the low byte as two
     * digits when digits is 2, e.g. 0x1234 gives "1234" or "34", and -1 gives "FFFF".
     */
    private String toHex(int value, int digits) {
        // The ternary binds before the concatenation: digits 2 yields an empty prefix, and any
        // other count yields the two high digits.
        String s = digits == 2 ? "" : ""
                + hexDigits.charAt((value & 0xF000) >> 12)
                + hexDigits.charAt((value & 0x0F00) >> 8);
        return s + hexDigits.charAt((value & 0x00F0) >> 4)
                + hexDigits.charAt(value & 0x000F);
    }

    /**
     * Overwrites the LoaderState pre-made at entryCount; more than 256 calls would index past the
     * array.
     */
    private void addOpcode(int opcode, String name, int flags) {
        opTable[entryCount].code = opcode;
        opTable[entryCount].name = name;
        opTable[entryCount].flags = flags;
        entryCount++;
    }

    /**
     * Every slot gets an object before addOpcode writes fields into it. The low nibble of each
     * flags value is the operand mode read by decodeOperand, bit 512 hides the value column, and
     * an 0xF0 high nibble marks the catch-all.
     */
    public Disassembler() {
        opTable = new LoaderState[256];

        for (int i = 0; i < 256; i++) {
            opTable[i] = new LoaderState();
        }

        addOpcode(105, "ADC", 0);
        addOpcode(109, "ADC", 1);
        addOpcode(101, "ADC", 2);
        addOpcode(97, "ADC", 4);
        addOpcode(113, "ADC", 5);
        addOpcode(117, "ADC", 6);
        addOpcode(125, "ADC", 7);
        addOpcode(121, "ADC", 8);
        addOpcode(41, "AND", 0);
        addOpcode(45, "AND", 1);
        addOpcode(37, "AND", 2);
        addOpcode(33, "AND", 4);
        addOpcode(49, "AND", 5);
        addOpcode(53, "AND", 6);
        addOpcode(61, "AND", 7);
        addOpcode(57, "AND", 8);
        addOpcode(14, "ASL", 1);
        addOpcode(6, "ASL", 2);
        addOpcode(10, "ASL", 3);
        addOpcode(22, "ASL", 6);
        addOpcode(30, "ASL", 7);
        addOpcode(144, "BCC", 9);
        addOpcode(176, "BCS", 9);
        addOpcode(240, "BEQ", 9);
        addOpcode(44, "BIT", 1);
        addOpcode(36, "BIT", 2);
        addOpcode(48, "BMI", 9);
        addOpcode(208, "BNE", 9);
        addOpcode(16, "BPL", 9);
        addOpcode(0, "BRK", 3);
        addOpcode(80, "BVC", 9);
        addOpcode(112, "BVS", 9);
        addOpcode(24, "CLC", 3);
        addOpcode(216, "CLD", 3);
        addOpcode(88, "CLI", 3);
        addOpcode(184, "CLV", 3);
        addOpcode(201, "CMP", 0);
        addOpcode(205, "CMP", 1);
        addOpcode(197, "CMP", 2);
        addOpcode(193, "CMP", 4);
        addOpcode(209, "CMP", 5);
        addOpcode(213, "CMP", 6);
        addOpcode(221, "CMP", 7);
        addOpcode(217, "CMP", 8);
        addOpcode(224, "CPX", 0);
        addOpcode(236, "CPX", 1);
        addOpcode(228, "CPX", 2);
        addOpcode(192, "CPY", 0);
        addOpcode(204, "CPY", 1);
        addOpcode(196, "CPY", 2);
        addOpcode(206, "DEC", 1);
        addOpcode(198, "DEC", 2);
        addOpcode(214, "DEC", 6);
        addOpcode(222, "DEC", 7);
        addOpcode(202, "DEX", 3);
        addOpcode(136, "DEY", 3);
        addOpcode(73, "EOR", 0);
        addOpcode(77, "EOR", 1);
        addOpcode(69, "EOR", 2);
        addOpcode(65, "EOR", 4);
        addOpcode(81, "EOR", 5);
        addOpcode(85, "EOR", 6);
        addOpcode(93, "EOR", 7);
        addOpcode(89, "EOR", 8);
        addOpcode(238, "INC", 1);
        addOpcode(230, "INC", 2);
        addOpcode(246, "INC", 6);
        addOpcode(254, "INC", 7);
        addOpcode(232, "INX", 3);
        addOpcode(200, "INY", 3);
        // 513 is mode 1 plus bit 512, so JMP and JSR show their target but no memory byte; 522 is
        // mode 10 plus bit 512.
        addOpcode(76, "JMP", 513);
        addOpcode(108, "JMP", 522);
        addOpcode(32, "JSR", 513);
        addOpcode(169, "LDA", 0);
        addOpcode(173, "LDA", 1);
        addOpcode(165, "LDA", 2);
        addOpcode(161, "LDA", 4);
        addOpcode(177, "LDA", 5);
        addOpcode(181, "LDA", 6);
        addOpcode(189, "LDA", 7);
        addOpcode(185, "LDA", 8);
        addOpcode(162, "LDX", 0);
        addOpcode(174, "LDX", 1);
        addOpcode(166, "LDX", 2);
        addOpcode(190, "LDX", 8);
        addOpcode(182, "LDX", 11);
        addOpcode(160, "LDY", 0);
        addOpcode(172, "LDY", 1);
        addOpcode(164, "LDY", 2);
        addOpcode(180, "LDY", 6);
        addOpcode(188, "LDY", 7);
        addOpcode(78, "LSR", 1);
        addOpcode(70, "LSR", 2);
        addOpcode(74, "LSR", 3);
        addOpcode(86, "LSR", 6);
        addOpcode(94, "LSR", 7);
        addOpcode(234, "NOP", 3);
        addOpcode(9, "ORA", 0);
        addOpcode(13, "ORA", 1);
        addOpcode(5, "ORA", 2);
        addOpcode(1, "ORA", 4);
        addOpcode(17, "ORA", 5);
        addOpcode(21, "ORA", 6);
        addOpcode(29, "ORA", 7);
        addOpcode(25, "ORA", 8);
        addOpcode(72, "PHA", 3);
        addOpcode(8, "PHP", 3);
        addOpcode(104, "PLA", 3);
        addOpcode(40, "PLP", 3);
        addOpcode(46, "ROL", 1);
        addOpcode(38, "ROL", 2);
        addOpcode(42, "ROL", 3);
        addOpcode(54, "ROL", 6);
        addOpcode(62, "ROL", 7);
        addOpcode(110, "ROR", 1);
        addOpcode(102, "ROR", 2);
        addOpcode(106, "ROR", 3);
        addOpcode(118, "ROR", 6);
        addOpcode(126, "ROR", 7);
        addOpcode(64, "RTI", 3);
        addOpcode(96, "RTS", 3);
        addOpcode(233, "SBC", 0);
        addOpcode(237, "SBC", 1);
        addOpcode(229, "SBC", 2);
        addOpcode(225, "SBC", 4);
        addOpcode(241, "SBC", 5);
        addOpcode(245, "SBC", 6);
        addOpcode(253, "SBC", 7);
        addOpcode(249, "SBC", 8);
        addOpcode(235, "SBC", 0);
        addOpcode(56, "SEC", 3);
        addOpcode(248, "SED", 3);
        addOpcode(120, "SEI", 3);
        addOpcode(141, "STA", 1);
        addOpcode(133, "STA", 2);
        addOpcode(129, "STA", 4);
        addOpcode(145, "STA", 5);
        addOpcode(149, "STA", 6);
        addOpcode(157, "STA", 7);
        addOpcode(153, "STA", 8);
        addOpcode(142, "STX", 1);
        addOpcode(134, "STX", 2);
        addOpcode(150, "STX", 11);
        addOpcode(140, "STY", 1);
        addOpcode(132, "STY", 2);
        addOpcode(148, "STY", 6);
        addOpcode(170, "TAX", 3);
        addOpcode(168, "TAY", 3);
        addOpcode(186, "TSX", 3);
        addOpcode(138, "TXA", 3);
        addOpcode(154, "TXS", 3);
        addOpcode(152, "TYA", 3);
        addOpcode(2, "HLT", 3);
        addOpcode(18, "HLT", 3);
        addOpcode(34, "HLT", 3);
        addOpcode(50, "HLT", 3);
        addOpcode(66, "HLT", 3);
        addOpcode(82, "HLT", 3);
        addOpcode(98, "HLT", 3);
        addOpcode(114, "HLT", 3);
        addOpcode(146, "HLT", 3);
        addOpcode(178, "HLT", 3);
        addOpcode(210, "HLT", 3);
        addOpcode(242, "HLT", 3);
        // 514 is mode 2 plus bit 512: a two-byte instruction with no value shown.
        addOpcode(128, "SKB", 514);
        addOpcode(130, "SKB", 514);
        addOpcode(194, "SKB", 514);
        addOpcode(226, "SKB", 514);
        addOpcode(4, "SKB", 514);
        addOpcode(20, "SKB", 514);
        addOpcode(52, "SKB", 514);
        addOpcode(68, "SKB", 514);
        addOpcode(84, "SKB", 514);
        addOpcode(100, "SKB", 514);
        addOpcode(116, "SKB", 514);
        addOpcode(212, "SKB", 514);
        addOpcode(244, "SKB", 514);
        addOpcode(137, "SKB", 514);
        addOpcode(12, "SKW", 513);
        addOpcode(28, "SKW", 513);
        addOpcode(60, "SKW", 513);
        addOpcode(92, "SKW", 513);
        addOpcode(124, "SKW", 513);
        addOpcode(220, "SKW", 513);
        addOpcode(252, "SKW", 513);
        addOpcode(239, "INS", 1);
        addOpcode(231, "INS", 2);
        addOpcode(227, "INS", 4);
        addOpcode(243, "INS", 5);
        addOpcode(247, "INS", 6);
        addOpcode(255, "INS", 7);
        addOpcode(251, "INS", 8);
        addOpcode(143, "AXS", 1);
        addOpcode(135, "AXS", 2);
        addOpcode(151, "AXS", 11);
        addOpcode(131, "AXS", 4);
        addOpcode(15, "ASO", 1);
        addOpcode(7, "ASO", 2);
        addOpcode(3, "ASO", 4);
        addOpcode(19, "ASO", 5);
        addOpcode(23, "ASO", 6);
        addOpcode(31, "ASO", 7);
        addOpcode(27, "ASO", 8);
        addOpcode(207, "DCM", 1);
        addOpcode(199, "DCM", 2);
        addOpcode(195, "DCM", 4);
        addOpcode(211, "DCM", 5);
        addOpcode(215, "DCM", 6);
        addOpcode(223, "DCM", 7);
        addOpcode(219, "DCM", 8);
        addOpcode(187, "LAS", 8);
        addOpcode(175, "LAX", 1);
        addOpcode(167, "LAX", 2);
        addOpcode(163, "LAX", 4);
        addOpcode(179, "LAX", 5);
        addOpcode(183, "LAX", 6);
        addOpcode(191, "LAX", 8);
        addOpcode(26, "NOP", 3);
        addOpcode(58, "NOP", 3);
        addOpcode(90, "NOP", 3);
        addOpcode(122, "NOP", 3);
        addOpcode(218, "NOP", 3);
        addOpcode(250, "NOP", 3);
        addOpcode(171, "OAL", 0);
        addOpcode(75, "ALR", 0);
        addOpcode(203, "SAX", 0);
        addOpcode(79, "LSE", 1);
        addOpcode(71, "LSE", 2);
        addOpcode(87, "LSE", 6);
        addOpcode(95, "LSE", 7);
        addOpcode(91, "LSE", 8);
        addOpcode(67, "LSE", 4);
        addOpcode(83, "LSE", 5);
        addOpcode(111, "RRA", 1);
        addOpcode(127, "RRA", 7);
        addOpcode(123, "RRA", 8);
        addOpcode(103, "RRA", 2);
        addOpcode(119, "RRA", 6);
        addOpcode(99, "RRA", 4);
        addOpcode(115, "RRA", 5);
        addOpcode(47, "RLA", 1);
        addOpcode(63, "RLA", 7);
        addOpcode(59, "RLA", 8);
        addOpcode(39, "RLA", 2);
        addOpcode(55, "RLA", 6);
        addOpcode(35, "RLA", 4);
        addOpcode(51, "RLA", 5);
        addOpcode(156, "SAY", 7);
        addOpcode(139, "XAA", 0);
        // Must stay last: its 0xF0 bits make findOpcode match it for any code not listed earlier.
        // Because of this, 255 resolves to the earlier INS entry, not to "???".
        addOpcode(255, "???", 243);
    }

    /**
     * Linear search of opTable with no upper bound on the index; it ends only because the
     * catch-all entry matches any code.
     */
    private void findOpcode(int code) {
        boolean found = false;

        for (int index = 0; !found; index++) {
            // The first entry with an equal code or the catch-all bits wins, so earlier entries
            // shadow later ones.
            if (code == opTable[index].code
                    || (opTable[index].flags & 0xF0) == 0xF0) {
                found = true;
                mnemonic = opTable[index].name;
                flags = opTable[index].flags;
            }
        }
    }

    /**
     * Decodes the operand after the opcode by the mode in the low nibble of flags, setting length,
     * operand and, for memory modes, value or address.
     */
    private void decodeOperand(int flags) {
        int pc = cpu.programCounter;
        // The word and byte reads start at the same operand byte: the program counter is rewound
        // in between, and pc is reused to hold the byte.
        int data = cpu.fetchWord();

        cpu.programCounter = pc;
        pc = cpu.fetchByte();

        String s1 = toHex(data, 4);
        String s2 = toHex(pc, 2);

        // Mode numbers: 0 immediate, 1 absolute, 2 zero page, 3 none, 4 (zp,X), 5 (zp),Y, 6 zp,X,
        // 7 abs,X, 8 abs,Y, 9 relative branch, 10 indirect, 11 zp,Y.
        switch (flags & 0x0F) {
            case 0 -> {
                length = 2;
                operand = "#$" + s2;
            }
            case 1 -> {
                length = 3;
                operand = "$" + s1;
                value = cpu.readMemory(data);
            }
            case 2 -> {
                length = 2;
                operand = "$" + s2;
                value = cpu.readMemory(pc);
            }
            case 3 -> {
                length = 1;
                operand = "";
            }
            case 4 -> {
                length = 2;
                operand = "($" + s2 + ",X)";
                // The pointer location wraps within page zero, e.g. $F0 with X = $20 reads the
                // pointer at $10.
                address = cpu.readWord((pc + cpu.indexX) & 0xFF);
                value = cpu.readMemory(address);
            }
            case 5 -> {
                length = 2;
                operand = "($" + s2 + "),Y";
                // Here Y is added to the fetched pointer with no mask, unlike the (zp,X) case.
                address = cpu.readWord(pc) + cpu.indexY;
                value = cpu.readMemory(address);
            }
            case 6 -> {
                length = 2;
                operand = "$" + s2 + ",X";
                value = cpu.readMemory(pc + cpu.indexX);
            }
            case 7 -> {
                length = 3;
                operand = "$" + s1 + ",X";
                value = cpu.readMemory(data + cpu.indexX);
            }
            case 8 -> {
                length = 3;
                operand = "$" + s1 + ",Y";
                value = cpu.readMemory(data + cpu.indexY);
            }
            // Shows the branch target, not the raw offset: the signed offset is applied to the
            // program counter as it stands after the operand byte.
            case 9 -> {
                length = 2;

                if (pc > 127) {
                    // Magnitude of the negative offset, e.g. $FE gives 2, so a branch whose offset
                    // byte is read at $1001 lands at $1002 - 2 = $1000.
                    pc = -pc & 0xFF;
                    cpu.programCounter -= pc;
                } else
                    cpu.programCounter += pc;

                // The program counter is changed only to build this text; formatLine restores it
                // afterwards.
                s1 = toHex(cpu.programCounter, 4);
                operand = "$" + s1;
            }
            case 10 -> {
                length = 3;
                operand = "($" + s1 + ")";
                // Only the pointer is followed; value stays -1.
                address = cpu.readWord(data);
            }
            case 11 -> {
                length = 2;
                operand = "$" + s2 + ",y";
                value = cpu.readMemory(pc + cpu.indexY);
            }
        }
    }

    /**
     * Disassembles the one instruction at address into line, mnemonic, operand, length and value
     * while keeping the CPU's program counter unchanged.
     */
    private void formatLine(int address) {
        // -1 is the "nothing to show" marker; modes that set neither field leave it in place.
        this.address = -1;
        value = -1;

        int pc = cpu.programCounter;

        // Decoding reads through the CPU's fetch calls, so the program counter is pointed at the
        // row's address and restored below.
        cpu.programCounter = address;
        opcode = cpu.fetchByte();

        String addrStr = toHex(address, 4);

        // Must run before decodeOperand, which reads the flags field this sets.
        findOpcode(opcode);
        decodeOperand(flags);

        // For example "1000  LDA  #$10" is 15 characters and is padded to 19.
        line = "" + addrStr + "  " + mnemonic + "  " + operand;
        cpu.programCounter = pc;

		// Flag bits above the mode nibble override what decodeOperand found, e.g. JMP with 513
		// reads a value in mode 1 that bit 512 then clears.
		if ((flags & 256) != 0) this.address = -1;
		if ((flags & 512) != 0) value = -1;

        while (line.length() < 19) line += " ";
    }

    /**
     * Optionally steps the emulator from key state, then draws the register header and ten
     * disassembled rows into frameBuffer.
     */
    public final void drawState(Ppu ppu, int[] frameBuffer) {
        this.cpu = ppu.memory;

        // A key entry other than 255 is reset to 255 so it triggers once, then a single stepCycle
        // runs.
        if (ppu.keyState[13] != 255) {
            ppu.keyState[13] = 255;
            ppu.stepCycle();
        }

        // This key runs stepCycle repeatedly, reset to 255 first so it triggers once.
        if (ppu.keyState[65] != 255) {
            ppu.keyState[65] = 255;

            // The condition is false only when the program counter equals 4211, since 4211 is not
            // below 255, so that is the single stopping point.
            while (cpu.programCounter != 4211 || cpu.programCounter < 255) {
                ppu.stepCycle();
            }
        }

        String s1 = toHex(cpu.programCounter, 4);
        String s2 = toHex(cpu.accumulator, 2);
        String s3 = toHex(cpu.indexX, 2);
        String s4 = toHex(cpu.indexY, 2);
        String s5 = toHex(cpu.stackPointer, 2);

        // Status bits in the header's order: C Z I D B V N
        String flags = (cpu.statusFlags & 0x01) != 0 ? "1" : "0";

        flags = flags + ((cpu.statusFlags & 0x02) != 0 ? "1" : "0");
        flags = flags + ((cpu.statusFlags & 0x04) != 0 ? "1" : "0");
        flags = flags + ((cpu.statusFlags & 0x08) != 0 ? "1" : "0");
        flags = flags + ((cpu.statusFlags & 0x10) != 0 ? "1" : "0");
        // Bit 0x20 is skipped, so seven digits match the seven header letters, e.g. statusFlags
        // 0x83 gives "1100001".
        flags = flags + ((cpu.statusFlags & 0x40) != 0 ? "1" : "0");
        flags = flags + ((cpu.statusFlags & 0x80) != 0 ? "1" : "0");

        // Rows are 8 pixels apart: header at y 10, registers at 18, a blank row at 26, and
        // disassembly from 32.
        String text = " PC  AR XR YR SP  CZIDBVN ";
        drawText(frameBuffer, 10,  10, text);
        text = s1 + " " + s2 + " " + s3 + " " + s4 + " " + s5 + "  " + flags + " ";
        drawText(frameBuffer, 10,  18, text);

        text = "                          ";
        drawText(frameBuffer, 10,  26,  text);

        // Local copy for walking forward; the CPU's own program counter is never moved by the
        // listing.
        int pc = cpu.programCounter;

        for (int i = 0; i < 10; i++) {
            formatLine(pc);
            // Appends the referenced byte as two hex digits, or three spaces when none applies, so
            // the rows keep an even width.
            if (value != -1)
                line = line + toHex(value, 2) + " ";
            else
                line = line + "   ";

            drawText(frameBuffer, 10,  32 + i * 8,  line);
            // Steps by the decoded instruction size, so a mis-decoded length misaligns every later
            // row.
            pc += length;
        }
    }
}
