// Stand-in for a generated string-hiding class; it decodes nothing.
package com.darket.dexun.wifi

object lLIllIlIlLilIlLiilLiIlliILLLLIIiilll {
    fun IILIIIIiililLiIIiLILIlillILlLILLiIlIIliLI(data: ByteArray, key: ByteArray) = String(data)
}
