/*
 * Validates an account login string and draws it as a 37×37 QR symbol with a four-module blank
 * border. Only parse and fromServer construct instances, so modules always encodes fields already
 * matched by the regex. modules packs the text into 86 data bytes and splits them into two 43-byte
 * blocks. It adds parity from parity, which uses multiply for GF(256) arithmetic, and interleaves
 * everything. It then draws the fixed patterns, format bits and masked data.
 */
package com.pelrobex.app.account

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class AccountQrCode private constructor(
    val accountNumber: String,
    val code: String,
) {
    fun modules(): Array<BooleanArray> {
        val text = "$PREFIX$accountNumber:$code"
        val bytes = text.encodeToByteArray()
        val data = IntArray(DATA_BYTES)
        var length = 0
        // append writes bits most-significant first into data, and length counts the bits written
        // so far.
        fun append(value: Int, count: Int) {
            repeat(count) { index ->
                val mask = 1 shl (count - 1 - index)
                if (value and mask != 0) data[length / 8] = data[length / 8] or (1 shl (7 - length % 8))
                length += 1
            }
        }

        // A byte-mode indicator and an 8-bit length come first; a valid string has at most 70
        // ASCII characters, so at most 576 of the 688 bits are used before padding.
        append(4, 4)
        append(bytes.size, 8)
        bytes.forEach { append(it.toInt() and 0xFF, 8) }
        append(0, 4)
        // Padding alternates 0xEC and 0x11, because 0xEC xor 0xFD is 0x11 and 0x11 xor 0xFD is
        // 0xEC back.
        var padding = 0xEC
        while (length < data.size * 8) {
            append(padding, 8)
            padding = padding xor 0xFD
        }

        val firstError = parity(data, 0)
        val secondError = parity(data, 43)
        val codewords = IntArray(DATA_BYTES + ERROR_BYTES) { index ->
            when {
                // Data bytes alternate between the blocks: index 0 takes data[0], 1 takes data[43]
                // and 2 takes data[1]; then index 86 takes firstError[0] and 87 takes
                // secondError[0].
                index < DATA_BYTES -> data[index % 2 * 43 + index / 2]
                index % 2 == 0 -> firstError[(index - DATA_BYTES) / 2]
                else -> secondError[(index - DATA_BYTES) / 2]
            }
        }

        val size = 37
        val modules = Array(size) { BooleanArray(size) }
        val reserved = Array(size) { BooleanArray(size) }
        fun set(x: Int, y: Int, black: Boolean) {
            modules[y][x] = black
            reserved[y][x] = true
        }

        repeat(size) { index ->
            set(6, index, index % 2 == 0)
            set(index, 6, index % 2 == 0)
        }
        // Chebyshev distances 2 and 4 from each centre are light, so distance 4 forms the
        // separator; clamping drops cells outside the grid.
        listOf(Pair(3, 3), Pair(33, 3), Pair(3, 33)).forEach { (left, top) ->
            for (y in max(0, top - 4)..min(size - 1, top + 4)) {
                for (x in max(0, left - 4)..min(size - 1, left + 4)) {
                    val distance = max(abs(x - left), abs(y - top))
                    set(x, y, distance != 2 && distance != 4)
                }
            }
        }
        val alignment = 30
        for (y in alignment - 2..alignment + 2) {
            for (x in alignment - 2..alignment + 2) set(x, y, max(abs(x - alignment), abs(y - alignment)) != 1)
        }
        // The format bits are drawn twice, once beside the top-left finder and once split between
        // the other two, plus one always-dark module at (8, size - 8).
        val format = 0x5412
        (0..5).forEach { set(8, it, format and (1 shl it) != 0) }
        set(8, 7, format and (1 shl 6) != 0)
        set(8, 8, format and (1 shl 7) != 0)
        set(7, 8, format and (1 shl 8) != 0)
        (9..14).forEach { set(14 - it, 8, format and (1 shl it) != 0) }
        (0..7).forEach { set(size - 1 - it, 8, format and (1 shl it) != 0) }
        (8..14).forEach { set(8, size - 15 + it, format and (1 shl it) != 0) }
        set(8, size - 8, true)

        var bit = 0
        var upward = true
        var right = size - 1
        while (right >= 1) {
            // Data fills two-column strips from the right edge, alternating up and down; column 6
            // holds timing, so it is stepped over.
            if (right == 6) right -= 1
            val rows = if (upward) size - 1 downTo 0 else 0 until size
            rows.forEach { y ->
                for (x in right downTo right - 1) {
                    if (reserved[y][x]) continue
                    // Bits past the last codeword are zero, and every placed bit is flipped
                    // wherever (x + y) is even.
                    val black = bit < codewords.size * 8 && (codewords[bit / 8] shr (7 - bit % 8)) and 1 != 0
                    modules[y][x] = black xor ((x + y) % 2 == 0)
                    bit += 1
                }
            }
            upward = !upward
            right -= 2
        }

        val border = 4
        return Array(size + border * 2) { y ->
            BooleanArray(size + border * 2) { x ->
                x in border until size + border && y in border until size + border && modules[y - border][x - border]
            }
        }
    }

    // Reed-Solomon error-correction codewords for one 43-byte data block.
    fun parity(data: IntArray, offset: Int): IntArray {
        // After the loop, generator holds the 24 coefficients of the product of (x - 2^i) for i in
        // 0..23, with the leading 1 left implicit.
        val generator = IntArray(ERROR_BYTES / 2)
        generator[generator.lastIndex] = 1
        var root = 1
        repeat(generator.size) {
            for (index in generator.indices) {
                generator[index] = multiply(generator[index], root)
                if (index < generator.lastIndex) generator[index] = generator[index] xor generator[index + 1]
            }
            root = multiply(root, 2)
        }
        val remainder = IntArray(generator.size)
        // Each data byte xor the leading remainder term scales the generator, which is added to
        // the remainder shifted one place left.
        for (index in offset until offset + 43) {
            val value = data[index] xor remainder[0]
            for (position in remainder.indices) {
                val next = if (position < remainder.lastIndex) remainder[position + 1] else 0
                remainder[position] = multiply(generator[position], value) xor next
            }
        }
        return remainder
    }

    // Multiplication in GF(256) with the reduction polynomial 0x11D.
    fun multiply(left: Int, right: Int): Int {
        var result = 0
        for (bit in 7 downTo 0) {
            // When bit 7 was set, xoring 0x11D after the shift keeps the result under 256; e.g.
            // multiply(0x80, 2) gives 0x100 xor 0x11D = 0x1D.
            result = (result shl 1) xor ((result ushr 7) * 0x11D)
            result = result xor (((right ushr bit) and 1) * left)
        }
        return result
    }

    companion object {
        private const val PREFIX = "kiki:1:"
        private const val DATA_BYTES = 86
        private const val ERROR_BYTES = 48
        private val format = Regex("kiki:1:([1-9][0-9]{5,18}):([A-Za-z0-9_-]{42}[AEIMQUYcgkosw048])")

        fun parse(value: String): AccountQrCode? {
            // The length check runs before the regex: 7 prefix characters, 6 to 19 digits, a colon
            // and a 43-character code give 57 to 70.
            if (value.length !in 57 until 71) return null
            val match = format.matchEntire(value) ?: return null
            return AccountQrCode(match.groupValues[1], match.groupValues[2])
        }

        /**
         * Throws IllegalArgumentException instead of returning null when the values would not form
         * a valid string.
         */
        fun fromServer(accountNumber: String, code: String): AccountQrCode =
            parse("$PREFIX$accountNumber:$code") ?: throw IllegalArgumentException("InvalidQRLoginCode")
    }
}
