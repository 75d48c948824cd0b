/*
 * Keeps one prebuilt composable lambda wrapper per block for the home screen, so call sites can
 * reuse a single instance instead of creating a new lambda on each composition. Each field calls
 * composableLambdaInstance once, passing an integer key, a tracked flag of false and a stateless
 * block singleton, and then holds the result for the life of the class. The nested HomeScreenKt
 * object is initialized on first access. That creates all seventy-six wrappers in declaration
 * order, and no other call has to come first. The fields are internal, so only code in the same
 * module can read them.
 */
package com.pelrobex.app.ui

import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The outer object holds no state of its own. On the JVM a nested object is its own class, so
 * touching ComposableSingletons alone does not build the HomeScreenKt wrappers.
 */
public object ComposableSingletons {

  // Shared composable lambda instances of the home screen, each registered under its group key.
  public object HomeScreenKt {
    /**
     * Fields typed Function3 wrap blocks whose composable form takes one argument ahead of the
     * Composer and the changed-flags Int. Fields typed Function2 wrap blocks that take only those
     * two. Passing false as the tracked flag means the wrapper does not record which scopes to
     * invalidate when its block is replaced, which matters little here because each block is a
     * fixed singleton.
     */
    internal val lambda_1: Function3<*, *, *, *> =
        composableLambdaInstance(1316758590, false, `ComposableSingletons$HomeScreenKt$1`.INSTANCE)

    /**
     * Field numbers and block class suffixes do not line up. For example, lambda_2 wraps the block
     * ending in 12 and lambda_10 wraps the one ending in 2, so find a block by the INSTANCE it
     * references rather than by the field index.
     */
    internal val lambda_2: Function3<*, *, *, *> =
        composableLambdaInstance(1389368845, false, `ComposableSingletons$HomeScreenKt$12`.INSTANCE)

    /**
     * This is the first Function2 field, so its block runs as composable content with no leading
     * argument, only the Composer and the changed flags.
     */
    internal val lambda_3: Function2<*, *, *> =
        composableLambdaInstance(1743436626, false, `ComposableSingletons$HomeScreenKt$23`.INSTANCE)

    internal val lambda_4: Function2<*, *, *> =
        composableLambdaInstance(453233939, false, `ComposableSingletons$HomeScreenKt$34`.INSTANCE)

    internal val lambda_5: Function3<*, *, *, *> =
        composableLambdaInstance(2079847769, false, `ComposableSingletons$HomeScreenKt$45`.INSTANCE)

    /**
     * Keys are plain Int values and can be negative, as -1738347030 is here. The key is handed to
     * composableLambdaInstance unchanged.
     */
    internal val lambda_6: Function3<*, *, *, *> =
        composableLambdaInstance(-1738347030, false, `ComposableSingletons$HomeScreenKt$56`.INSTANCE)

    /**
     * lambda_1 through lambda_7 take the suffixes 1, 12, 23, 34, 45, 56 and 67, so these first
     * seven fields use every eleventh suffix.
     */
    internal val lambda_7: Function2<*, *, *> =
        composableLambdaInstance(-1664952635, false, `ComposableSingletons$HomeScreenKt$67`.INSTANCE)

    /**
     * lambda_8 and lambda_9 take the two highest suffixes, 75 and 76, even though they sit near
     * the top of the object.
     */
    internal val lambda_8: Function2<*, *, *> =
        composableLambdaInstance(-1092352860, false, `ComposableSingletons$HomeScreenKt$75`.INSTANCE)

    internal val lambda_9: Function3<*, *, *, *> =
        composableLambdaInstance(403821166, false, `ComposableSingletons$HomeScreenKt$76`.INSTANCE)

    /**
     * From here the suffix rises by one with each field, starting at 2. The run jumps over
     * whichever suffix an early field already holds: lambda_10 through lambda_19 map to 2 through
     * 11.
     */
    internal val lambda_10: Function3<*, *, *, *> =
        composableLambdaInstance(-1640228225, false, `ComposableSingletons$HomeScreenKt$2`.INSTANCE)

    internal val lambda_11: Function2<*, *, *> =
        composableLambdaInstance(745938394, false, `ComposableSingletons$HomeScreenKt$3`.INSTANCE)

    internal val lambda_12: Function3<*, *, *, *> =
        composableLambdaInstance(-1792680169, false, `ComposableSingletons$HomeScreenKt$4`.INSTANCE)

    internal val lambda_13: Function3<*, *, *, *> =
        composableLambdaInstance(-1315907672, false, `ComposableSingletons$HomeScreenKt$5`.INSTANCE)

    internal val lambda_14: Function2<*, *, *> =
        composableLambdaInstance(-1242513277, false, `ComposableSingletons$HomeScreenKt$6`.INSTANCE)

    internal val lambda_15: Function2<*, *, *> =
        composableLambdaInstance(-1415998598, false, `ComposableSingletons$HomeScreenKt$7`.INSTANCE)

    internal val lambda_16: Function3<*, *, *, *> =
        composableLambdaInstance(-2038667864, false, `ComposableSingletons$HomeScreenKt$8`.INSTANCE)

    internal val lambda_17: Function2<*, *, *> =
        composableLambdaInstance(-247474144, false, `ComposableSingletons$HomeScreenKt$9`.INSTANCE)

    internal val lambda_18: Function3<*, *, *, *> =
        composableLambdaInstance(631742113, false, `ComposableSingletons$HomeScreenKt$10`.INSTANCE)

    internal val lambda_19: Function3<*, *, *, *> =
        composableLambdaInstance(-1131584227, false, `ComposableSingletons$HomeScreenKt$11`.INSTANCE)

    /**
     * The run skips 12 here, because lambda_2 owns it, so lambda_20 takes 13 and the offset
     * between field index and suffix shrinks from 8 to 7.
     */
    internal val lambda_20: Function3<*, *, *, *> =
        composableLambdaInstance(1510600226, false, `ComposableSingletons$HomeScreenKt$13`.INSTANCE)

    internal val lambda_21: Function3<*, *, *, *> =
        composableLambdaInstance(1891947338, false, `ComposableSingletons$HomeScreenKt$14`.INSTANCE)

    internal val lambda_22: Function2<*, *, *> =
        composableLambdaInstance(-1228283059, false, `ComposableSingletons$HomeScreenKt$15`.INSTANCE)

    internal val lambda_23: Function2<*, *, *> =
        composableLambdaInstance(1499251702, false, `ComposableSingletons$HomeScreenKt$16`.INSTANCE)

    internal val lambda_24: Function2<*, *, *> =
        composableLambdaInstance(-1560538795, false, `ComposableSingletons$HomeScreenKt$17`.INSTANCE)

    internal val lambda_25: Function2<*, *, *> =
        composableLambdaInstance(786347113, false, `ComposableSingletons$HomeScreenKt$18`.INSTANCE)

    internal val lambda_26: Function2<*, *, *> =
        composableLambdaInstance(1461646588, false, `ComposableSingletons$HomeScreenKt$19`.INSTANCE)

    internal val lambda_27: Function2<*, *, *> =
        composableLambdaInstance(-1008124233, false, `ComposableSingletons$HomeScreenKt$20`.INSTANCE)

    internal val lambda_28: Function3<*, *, *, *> =
        composableLambdaInstance(681390656, false, `ComposableSingletons$HomeScreenKt$21`.INSTANCE)

    internal val lambda_29: Function3<*, *, *, *> =
        composableLambdaInstance(-946784772, false, `ComposableSingletons$HomeScreenKt$22`.INSTANCE)

    /**
     * The run skips 23, which lambda_3 holds, so lambda_30 takes 24 and the offset drops to 6.
     */
    internal val lambda_30: Function3<*, *, *, *> =
        composableLambdaInstance(-24409662, false, `ComposableSingletons$HomeScreenKt$24`.INSTANCE)

    internal val lambda_31: Function3<*, *, *, *> =
        composableLambdaInstance(-1121147207, false, `ComposableSingletons$HomeScreenKt$25`.INSTANCE)

    internal val lambda_32: Function3<*, *, *, *> =
        composableLambdaInstance(1823665796, false, `ComposableSingletons$HomeScreenKt$26`.INSTANCE)

    internal val lambda_33: Function3<*, *, *, *> =
        composableLambdaInstance(1813515273, false, `ComposableSingletons$HomeScreenKt$27`.INSTANCE)

    internal val lambda_34: Function3<*, *, *, *> =
        composableLambdaInstance(1061818285, false, `ComposableSingletons$HomeScreenKt$28`.INSTANCE)

    internal val lambda_35: Function3<*, *, *, *> =
        composableLambdaInstance(-1414584169, false, `ComposableSingletons$HomeScreenKt$29`.INSTANCE)

    internal val lambda_36: Function3<*, *, *, *> =
        composableLambdaInstance(120903662, false, `ComposableSingletons$HomeScreenKt$30`.INSTANCE)

    internal val lambda_37: Function3<*, *, *, *> =
        composableLambdaInstance(98320357, false, `ComposableSingletons$HomeScreenKt$31`.INSTANCE)

    internal val lambda_38: Function3<*, *, *, *> =
        composableLambdaInstance(269556031, false, `ComposableSingletons$HomeScreenKt$32`.INSTANCE)

    /**
     * lambda_39 still follows the offset of 6, wrapping suffix 33 just before the next skipped
     * value.
     */
    internal val lambda_39: Function2<*, *, *> =
        composableLambdaInstance(-1597319319, false, `ComposableSingletons$HomeScreenKt$33`.INSTANCE)

    /**
     * The run skips 34, which lambda_4 holds, so lambda_40 takes 35 and the offset drops to 5.
     */
    internal val lambda_40: Function3<*, *, *, *> =
        composableLambdaInstance(-2113621356, false, `ComposableSingletons$HomeScreenKt$35`.INSTANCE)

    internal val lambda_41: Function3<*, *, *, *> =
        composableLambdaInstance(1920148883, false, `ComposableSingletons$HomeScreenKt$36`.INSTANCE)

    internal val lambda_42: Function3<*, *, *, *> =
        composableLambdaInstance(1571660757, false, `ComposableSingletons$HomeScreenKt$37`.INSTANCE)

    internal val lambda_43: Function2<*, *, *> =
        composableLambdaInstance(-248377468, false, `ComposableSingletons$HomeScreenKt$38`.INSTANCE)

    internal val lambda_44: Function3<*, *, *, *> =
        composableLambdaInstance(1872591247, false, `ComposableSingletons$HomeScreenKt$39`.INSTANCE)

    internal val lambda_45: Function3<*, *, *, *> =
        composableLambdaInstance(-2132997337, false, `ComposableSingletons$HomeScreenKt$40`.INSTANCE)

    internal val lambda_46: Function3<*, *, *, *> =
        composableLambdaInstance(348150070, false, `ComposableSingletons$HomeScreenKt$41`.INSTANCE)

    internal val lambda_47: Function3<*, *, *, *> =
        composableLambdaInstance(1234736545, false, `ComposableSingletons$HomeScreenKt$42`.INSTANCE)

    internal val lambda_48: Function3<*, *, *, *> =
        composableLambdaInstance(-1178441832, false, `ComposableSingletons$HomeScreenKt$43`.INSTANCE)

    internal val lambda_49: Function3<*, *, *, *> =
        composableLambdaInstance(293836761, false, `ComposableSingletons$HomeScreenKt$44`.INSTANCE)

    /**
     * The run skips 45, which lambda_5 holds, so lambda_50 takes 46 and the offset becomes 4.
     */
    internal val lambda_50: Function2<*, *, *> =
        composableLambdaInstance(622844741, false, `ComposableSingletons$HomeScreenKt$46`.INSTANCE)

    internal val lambda_51: Function2<*, *, *> =
        composableLambdaInstance(-194988612, false, `ComposableSingletons$HomeScreenKt$47`.INSTANCE)

    internal val lambda_52: Function2<*, *, *> =
        composableLambdaInstance(-1221543665, false, `ComposableSingletons$HomeScreenKt$48`.INSTANCE)

    internal val lambda_53: Function3<*, *, *, *> =
        composableLambdaInstance(1694395890, false, `ComposableSingletons$HomeScreenKt$49`.INSTANCE)

    internal val lambda_54: Function3<*, *, *, *> =
        composableLambdaInstance(-302846882, false, `ComposableSingletons$HomeScreenKt$50`.INSTANCE)

    internal val lambda_55: Function3<*, *, *, *> =
        composableLambdaInstance(1979453973, false, `ComposableSingletons$HomeScreenKt$51`.INSTANCE)

    internal val lambda_56: Function3<*, *, *, *> =
        composableLambdaInstance(-1226116587, false, `ComposableSingletons$HomeScreenKt$52`.INSTANCE)

    internal val lambda_57: Function3<*, *, *, *> =
        composableLambdaInstance(1922350796, false, `ComposableSingletons$HomeScreenKt$53`.INSTANCE)

    /**
     * The key 4122128 is passed like every other key. Keys are not sorted or grouped by field
     * order, so a key's position says nothing about where its block is used.
     */
    internal val lambda_58: Function2<*, *, *> =
        composableLambdaInstance(4122128, false, `ComposableSingletons$HomeScreenKt$54`.INSTANCE)

    internal val lambda_59: Function3<*, *, *, *> =
        composableLambdaInstance(-149239820, false, `ComposableSingletons$HomeScreenKt$55`.INSTANCE)

    /**
     * The run skips 56, which lambda_6 holds, so lambda_60 takes 57 and the offset becomes 3.
     */
    internal val lambda_60: Function3<*, *, *, *> =
        composableLambdaInstance(471440793, false, `ComposableSingletons$HomeScreenKt$57`.INSTANCE)

    internal val lambda_61: Function3<*, *, *, *> =
        composableLambdaInstance(-1293703372, false, `ComposableSingletons$HomeScreenKt$58`.INSTANCE)

    internal val lambda_62: Function3<*, *, *, *> =
        composableLambdaInstance(375751678, false, `ComposableSingletons$HomeScreenKt$59`.INSTANCE)

    internal val lambda_63: Function3<*, *, *, *> =
        composableLambdaInstance(-444309986, false, `ComposableSingletons$HomeScreenKt$60`.INSTANCE)

    internal val lambda_64: Function3<*, *, *, *> =
        composableLambdaInstance(562783144, false, `ComposableSingletons$HomeScreenKt$61`.INSTANCE)

    internal val lambda_65: Function2<*, *, *> =
        composableLambdaInstance(2079405808, false, `ComposableSingletons$HomeScreenKt$62`.INSTANCE)

    internal val lambda_66: Function3<*, *, *, *> =
        composableLambdaInstance(-1424039718, false, `ComposableSingletons$HomeScreenKt$63`.INSTANCE)

    internal val lambda_67: Function3<*, *, *, *> =
        composableLambdaInstance(1571399503, false, `ComposableSingletons$HomeScreenKt$64`.INSTANCE)

    internal val lambda_68: Function2<*, *, *> =
        composableLambdaInstance(-877019193, false, `ComposableSingletons$HomeScreenKt$65`.INSTANCE)

    internal val lambda_69: Function2<*, *, *> =
        composableLambdaInstance(-2029749948, false, `ComposableSingletons$HomeScreenKt$66`.INSTANCE)

    /**
     * The run skips 67, which lambda_7 holds, so lambda_70 takes 68 and the offset becomes 2 for
     * the remaining fields.
     */
    internal val lambda_70: Function3<*, *, *, *> =
        composableLambdaInstance(-839356481, false, `ComposableSingletons$HomeScreenKt$68`.INSTANCE)

    /**
     * lambda_71 is the first field after the final skip, wrapping suffix 69 with the offset of 2
     * that holds to the end of the object.
     */
    internal val lambda_71: Function2<*, *, *> =
        composableLambdaInstance(2111805499, false, `ComposableSingletons$HomeScreenKt$69`.INSTANCE)

    internal val lambda_72: Function2<*, *, *> =
        composableLambdaInstance(1639464392, false, `ComposableSingletons$HomeScreenKt$70`.INSTANCE)

    internal val lambda_73: Function3<*, *, *, *> =
        composableLambdaInstance(-942031361, false, `ComposableSingletons$HomeScreenKt$71`.INSTANCE)

    internal val lambda_74: Function3<*, *, *, *> =
        composableLambdaInstance(784706382, false, `ComposableSingletons$HomeScreenKt$72`.INSTANCE)

    internal val lambda_75: Function2<*, *, *> =
        composableLambdaInstance(418729747, false, `ComposableSingletons$HomeScreenKt$73`.INSTANCE)

    /**
     * The last field wraps suffix 74, which ends the ascending run. Suffixes 75 and 76 already
     * belong to lambda_8 and lambda_9, so every suffix from 1 to 76 is used exactly once across
     * the seventy-six fields.
     */
    internal val lambda_76: Function2<*, *, *> =
        composableLambdaInstance(-1438200978, false, `ComposableSingletons$HomeScreenKt$74`.INSTANCE)
  }
}
