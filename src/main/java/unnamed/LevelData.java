package unnamed;

public final class LevelData
{
    /**
     * Runs of nondecreasing offsets. Each 0 starts a new run, and equal neighbours mark a
     * zero-length entry.
     */
    public static final int[] offsets =
    {
        0, 1149, 1226, 1526, 2248, 2970, 3014, 3090, 3166, 3230,
        3540, 3644, 3974, 4013, 4255, 4653, 4656, 4680, 4682, 5013,
        5016, 5042, 5044, 5408, 5411, 5489, 5528, 6201, 6204, 6298,
        6300, 6826, 7093, 7503, 8540, 8676, 9404, 9577, 9859, 10131,
        13885, 13892, 13900, 13909, 13917, 13928, 13978, 14003, 14019, 14088,
        14161, 14168, 14172, 14184, 0, 9, 23, 36, 37, 213,
        217, 223, 227, 238, 293, 320, 347, 406, 413, 1687,
        1840, 2008, 2151, 2332, 2511, 3039, 3094, 3150, 3215, 3272,
        3325, 3382, 3442, 3498, 3551, 3601, 3666, 3733, 3786, 3813,
        3838, 3870, 4463, 4819, 4854, 4900, 4946, 5147, 5384, 5666,
        5949, 6196, 6459, 6710, 6978, 7264, 7518, 7765, 8047, 8333,
        8597, 8872, 9160, 9461, 9783, 10106, 10369, 10620, 10914, 11193,
        11472, 14045, 14119, 14595, 14823, 15668, 18974, 19138, 19510, 19637,
        20002, 23579, 23711, 24154, 24292, 24960, 27709, 27841, 28341, 28452,
        28982, 31489, 31643, 32062, 32315, 33450, 37542, 37651, 38156, 38309,
        39252, 40609, 40692, 41048, 41190, 41593, 41718, 42193, 42336, 42746,
        42992, 43464, 43647, 44139, 44351, 44789, 44949, 45553, 45785, 46601,
        46669, 46983, 47315, 47769, 48111, 48449, 48851, 49261, 49559, 49785,
        50403, 50803, 51709, 52045, 52433, 52985, 53521, 53931, 54373, 54647,
        55361, 55807, 56913, 57937, 58523, 59229, 59963, 60809, 61633, 62389,
        63295, 64285, 65255, 66153, 66585, 67149, 67547, 68309, 68667, 69175,
        69833, 70799, 71569, 72459, 73431, 74459, 75269, 75733, 76779, 77415,
        78481, 79467, 79795, 80385, 81025, 81363, 82083, 82281, 82883, 83317,
        83835, 84789, 84833, 85171, 86065, 87031, 87805, 88927, 89737, 90115,
        90205, 90205, 0
    };

    /**
     * All presets share the same ten-entry layout.
     */
    public static final int[] colorPreset1 =
    {
        0x78, 0x69, 0x79, 0x99, 0x7b, 0x9b,
        0xb000, 0xff00, 0x80ff80, 0x62
    };

    public static final int[] colorPreset2 =
    {
        0x7d, 0x6b, 0x7e, 0x9f, 0x80, 0x9b,
        0x979731, 0x777722, 0x696719, 0x63
    };

    public static final int[] colorPreset3 =
    {
        0x82, 0x6d, 0x83, 0x99, 0x85, 0xa3,
        0x907218, 0xa08228, 0xb09238, 0x65
    };

    public static final int[] colorPreset4 =
    {
        0x87, 0x6f, 0x88, 0xa1, 0x8a, 0x99,
        0xb57100, 0xc58102, 0xd59112, 0x64
    };

    public static final int[] colorPreset5 =
    {
        0x8c, 0x71, 0x8d, 0x9d, 0x8f, 0xa1,
        0xb300ee, 0xee00cc, 0xff007e, 0x66
    };

    public static final int[] colorPreset6 =
    {
        0x91, 0x73, 0x92, 0xa5, 0x94, 0xa5,
        0x5555bb, 0x7f8ee6, 0xbcc6ff, 0x67
    };

    public static final int[] colorPreset7 =
    {
        0x96, 0x75, 0x83, 0xa7, 0x97, 0xa7,
        0xbe7708, 0xce8718, 0xde9728, 0x68
    };

    static
    {
        // Allocates a scratch array that is never read
        (new int[1])[0] = 0;
    }

    /**
     * Static initializers run in text order, so the preset arrays exist before this table is
     * built. Its indexes 0 to 6 follow declaration order.
     */
    public static final int[][] stages =
    {
        colorPreset1, colorPreset2, colorPreset3, colorPreset4, colorPreset5, colorPreset6, colorPreset7
    };
}
