/*
 * Holds the literal command strings sent to the device and the markers used to recognise its
 * replies, grouped by command code. Most groups pair a _SEND string with a _B/_E begin and end
 * marker. Full replies are spelled as begin marker, word and end marker, so M613_ERROR is "BEGPAS"
 * + "PASERR" + "ENDPAS". Several groups reuse the same markers or even identical reply strings, so
 * a reply cannot always be traced to its command by text alone. Only M37_DIS_SELF_VALUE is
 * computed when the class loads.
 */
package com.elnodex.minytoy.globals;

import com.elnodex.minytoy.utils.SysytemInfo;

/**
 * 常量
 */
public class Glo {
    public static final String HOME_PAGER = "http://www.vendor-home.example/";
    // M33 读取文件
    public static final String M33_SEND_CONTENT = "M33/";
    /**
     * Text and image payloads use separate TXT and PNG marker pairs, so the begin marker tells
     * them apart.
     */
    public static final String M33_TXT_B = "BEGTXT";
    public static final String M33_PNG_B = "BEGPNG";
    public static final String M33_TXT_E = "ENDTXT";
    public static final String M33_PNG_E = "ENDPNG";
    /**
     * These three replies and M33_SD_FAIL use the SFD marker pair, not the TXT or PNG markers
     * above.
     */
    public static final String M33_OPEN_FAIL = "BEGSFDOPENFAILENDSFD";// 打开文件失败
    public static final String M33_PRINTIING = "BEGSFDPRINTINGENDSFD";// 正在打印
    public static final String M33_READ_FAIL = "BEGSFDREADFAILENDSFD";// 读取文件失败
    /**
     * These are plain status words with no BEG/END framing, unlike the replies above.
     */
    public static final String M33_DONE_SUCC = "M33SUCCESS"; // 读文件成功
    public static final String M33_DONE_FAIL = "M33FAIL"; // 读文件失败
    public static final String M33_SD_FAIL = "BEGSFDCARDFAILENDSFD";
    public static final String M33_EXCEPTION = "exception";
    public static final String M33_INPUT_EMPTY = "input data empty";

    // 打印零件
    public static final String M62_SD_ERROR = "BEGPSFCARDFAILENDPSF";
    /**
     * M62 replies span several marker families: PSF for the card, open-file and no-print replies,
     * PTR for print start and end, ERR for the heat and platform errors, and HOM for homing.
     */
    public static final String M62_OPEN_FILE_FAIL = "BEGPSFOPEN_FILE_FAILENDPSF";
    public static final String M62_START_PRINT = "BEGPTRPRINTINGENDPTR";
    public static final String M62_NO_PRINT_IM_RES = "BEGPSFPRINTINGENDPSF";
    public static final String M62_PRINT_HEAT_UP_ERROR = "BEGERRHEATUPENDERR";
    public static final String M62_PRINT_HEAT_OVER_ERROR = "BEGERRHEATVOENDERR";
    public static final String M62_PRINT_NO_PLATFORM_ERROR = "BEGERRPFLOSTENDERR";
    public static final String M62_PRINT_END = "BEGPTRPRTFNLENDPTR";
    /**
     * These two strings are identical to G27_HOMEING and G27_HOME_DONE, so the same homing reply
     * appears after M62 or G27.
     */
    public static final String M62_HOMEING = "BEGHOMHOMINGENDHOM";
    public static final String M62_END_HOME = "BEGHOMHOMEDENDHOM";
    /**
     * The two M62 send strings differ in form: this one has no space before the slash, while
     * M62_PRINT_DEF_SEND has a space and a fixed "/default/" part.
     */
    public static final String M62_SEND = "M62/";
    public static final String M62_PRINT_DEF_SEND = "M62 /default/";
    /**
     * These are the same markers as GET_HOT_B and GET_HOT_E, so M62 output and the temperature
     * reading share one BEGHOT/ENDHOT frame.
     */
    public static final String M62_B = "BEGHOT";
    public static final String M62_E = "ENDHOT";


    // 零件打印状态
    public static final String M35_SD_ERROR = "BEGPRGSD_NOT_PRINTINGENDPRG";
    public static final String M35_SEND = "M35";
    public static final String M35_B = "BEGPRG";
    public static final String M35_E = "ENDPRG";

    // 获取硬件版本信息
    public static final String M118_SEND = "M118";
    public static final String M118_B = "BEGVER";
    public static final String M118_E = "ENDVER";
    /**
     * The firmware field is the text between "BEGVERFV:" and ";PV". Because this begin marker
     * starts with M118_B, a search for M118_B also finds it.
     */
    public static final String M118_SUB_FV_B = "BEGVERFV:";
    public static final String M118_SUB_FV_E = ";PV";
    // G27 回家
    public static final String G27_SEND = "G27";
    public static final String G27_B = "BEGHOM";
    public static final String G27_E = "ENDHOM";
    public static final String G27_HOMEING = "BEGHOMHOMINGENDHOM";
    public static final String G27_HOME_DONE = "BEGHOMHOMEDENDHOM";

    // G90
    public static final String G90_DOWN_SEND="G91\r\nG1 Z0.05 F1000\r\nG90";
    public static final String G90_UP_SEND ="G91\r\nG1 Z-0.05 F1000\r\nG90";
    // M613 恢复
    public static final String M613_SEND = "M613";
    /**
     * M613 shares the PAS marker pair with M612, M615 and M25, and M613_ERROR equals M612_ERROR
     * and M615_ERROR.
     */
    public static final String M613_B = "BEGPAS";
    public static final String M613_E = "ENDPAS";
    public static final String M613_ERROR = "BEGPASPASERRENDPAS";
    public static final String M613_RES = "BEGPASERESUMENDPAS";

    // 停止打印
    public static final String M0_STOP_SEND = "M0";
    public static final String M0_STOP_SUCC = "BEGPTRENDQPTENDPTR";

    // 温度读取 热床 温度
    public static final String GET_HOT_B = "BEGHOT";
    public static final String GET_HOT_E = "ENDHOT";


    // 补料
    public static final String M612_SEND = "M612";
    /**
     * M612 and M615 share their ERROR and LA_RES strings, and M612_IM_RES is the same text as
     * M615_LOADING, so these replies alone do not show which command answered.
     */
    public static final String M612_B = "BEGPAS";
    public static final String M612_E = "ENDPAS";
    public static final String M612_ERROR = "BEGPASPASERRENDPAS";
    public static final String M612_LA_RES = "BEGPASTIMEOVERENDPAS";
    public static final String M612_IM_RES = "BEGPASEXTRUDENDPAS";

    public static final String M615_SEND = "M615";
    public static final String M615_B = "BEGPAS";
    public static final String M615_E = "ENDPAS";
    public static final String M615_ERROR = "BEGPASPASERRENDPAS";
    public static final String M615_LA_RES = "BEGPASTIMEOVERENDPAS";
    public static final String M615_IM_RES = "BEGPASEREADYENDPAS";
    public static final String M615_LOADING = "BEGPASEXTRUDENDPAS";

    // M36 temp
    public static final String M36_SEND = "M36";
    public static final String M36_B = "BEGTMP";
    public static final String M36_E = "ENDTMP";

    // M37 控制
    public static final String M37_B = "BEGCTL";
    public static final String M37_E = "ENDCTL";
    /**
     * Both values end right after "H". M37_DIS_SELF_VALUE shows a completed form, with the device
     * value appended.
     */
    public static final String M37_CON_VALUE = "M37 S1 H";
    public static final String M37_DIS_VALUE = "M37 S0 H";
    /**
     * This is not a compile-time constant, so SysytemInfo.getSelfDeviceMD5() runs once during
     * Glo's class initialisation. An exception there surfaces as a class initialisation error.
     */
    public static final String M37_DIS_SELF_VALUE = "M37 S0 H"+SysytemInfo.getSelfDeviceMD5();
    /**
     * This string has no BEGCTL prefix, so it can only match the tail of a reply.
     */
    public static final String M37_CON_SUC = "ConSucENDCTL";
    /**
     * Each _1/_2 pair is a prefix and a suffix around a variable middle. The control prefix spells
     * "Fai_" while the printing prefix spells "Fail_". M37_RES_SOME_CONTROL and
     * M37_RES_SOME_PRINTING are these same prefixes without "BEGCTL".
     */
    public static final String M37_REPLA_SOME_CONTROL_1 = "BEGCTL9_Con_Fai_";
    public static final String M37_REPLA_SOME_CONTROL_2 = " ctlingENDCTL";
    public static final String M37_REPLA_SOME_PRINTING_1 = "BEGCTL6_Con_Fail_";
    public static final String M37_REPLA_SOME_PRINTING_2 = " ctlingENDCTL";
    public static final String M37_RES_SOME_CONTROL = "9_Con_Fai_";
    public static final String M37_RES_SOME_PRINTING = "6_Con_Fail_";
    public static final String M37_DISCON_SUC = "BEGCTL1_DisConSucENDCTL";
    public static final String M37_DISCON_FAIL_NO_CONTROL = "BEGCTL3_DisConFail_noENDCTL";

    // 取消加温
    public static final String CANCEL_HOT_SEND = "M108";
    public static final String CANCEL_HOT_B = "BEGKPH";
    public static final String CANCEL_HOT_E = "ENDKPH";
    public static final String CANCEL_HOT_RES = "BEGKPHABORTEDENDKPH";

    // M113 加热
    public static final String LOAD_MAT_HOT_SEND = "M113 S210";
    public static final String LOAD_MAT_HOT_DONE = "BEGKPHHEATEDENDKPH";
    // load mat Ready
    public static final String LOAD_MAT_READY_SEND = "M596";
    public static final String LOAD_MAT_READY_B = "BEGLMR";
    public static final String LOAD_MAT_READY_E = "ENDLMR";
    public static final String LOAD_MAT_READY_PRINT_RES = "BEGLMRPRINTINGENDLMR";
    public static final String LOAD_MAT_READY_NO_PRINT_RES = "BEGLMRREADIEDENDLMR";
    /**
     * This timeout reply uses the LMR frame of the M596 group, not the LDM frame of M598.
     */
    public static final String LOAD_MAT_START_LA_RES = "BEGLMRTIMEOVERENDLMR";

    // start load mat
    public static final String LOAD_MAT_START_SEND = "M598";
    public static final String LOAD_MAT_START_B = "BEGLDM";
    public static final String LOAD_MAT_START_E = "ENDLDM";
    public static final String LOAD_MAT_START_IM_RES = "BEGLDMLOADINGENDLDM";

    // stop load mat
    public static final String LOAD_MAT_STOP_SEND = "M599";
    /**
     * Start and stop share BEGLDM/ENDLDM; only the full replies, LOADING and LOADED, differ.
     */
    public static final String LOAD_MAT_STOP_B = "BEGLDM";
    public static final String LOAD_MAT_STOP_E = "ENDLDM";
    public static final String LOAD_MAT_STOP_RES = "BEGLDMLOADEDENDLDM";

    // M68
    public static final String M68_SEND = "M68";
    public static final String M68_B = "BEGPRT";
    public static final String M68_E = "ENDPRT";

    // 开始调平
    public static final String LEV_B = "BEGLEV";
    public static final String LEV_E = "ENDLEV";
    public static final String LEV_LEVING = "BEGLEVLEVELINGENDLEV";

    // 不打印 回退
    public static final String M6_SEND = "M6";
    /**
     * The M6 and M9 replies are identical strings, and all three commands share the PRINTING
     * reply. Only M5 has distinct non-printing replies.
     */
    public static final String M6_PRINT_RES = "BEGLEVPRINTINGENDLEV";
    public static final String M6_NO_PRINT_IM_RES = "BEGLEVSTSTORENDLEV";
    public static final String M6_NO_PRINT_LA_RES = "BEGLEVENSTORENDLEV";

    // 不打印 左移
    public static final String M9_SEND = "M9";
    public static final String M9_PRINT_RES = "BEGLEVPRINTINGENDLEV";
    public static final String M9_NO_PRINT_IM_RES = "BEGLEVSTSTORENDLEV";
    public static final String M9_NO_PRINT_LA_RES = "BEGLEVENSTORENDLEV";

    // 不打印 右移
    public static final String M5_SEND = "M5";
    public static final String M5_PRINT_RES = "BEGLEVPRINTINGENDLEV";
    public static final String M5_NO_PRINT_IM_RES = "BEGLEVWARMUPBENDLEV";
    public static final String M5_NO_PRINT_LA_RES = "BEGLEVWARMUPEENDLEV";

    // 不打印 继续打印 M24
    public static final String M24_RESUME_SEND = "M24";
    // 不打印 暂停打印 M25
    public static final String M25_PAUSE_SEND = "M25";
    public static final String M25_RES = "BEGPASPASUEDENDPAS";
    public static final String M25_B = "BEGPAS";
    public static final String M25_E = "ENDPAS";

    // 虚拟打印复位M854
    public static final String M854_SEND = "M854";
    public static final String M854_B = "BEGZSO";
    public static final String M854_E = "ENDZSO";

    // read file names M43
    public static final String M43_SEND = "M43";
    public static final String M43_B = "BEGFNR";
    public static final String M43_E = "ENDFNR";
    public static final String M43_STATE_PRINTING = "BEGFNRPRINTINGENDFNR";
    public static final String M43_SD_ERROR = "BEGFNRCARDFAILENDFNR";
    /**
     * File names use their own DEN marker pair, separate from the FNR frame of the status replies.
     */
    public static final String M43_GET_FILE_B = "BEGDEN";
    public static final String M43_GET_FILE_E = "ENDDEN";

    // read offline start M45
    public static final String M45_SEND_CONTENT = "M45";
    public static final String M45_B = "BEGOFL";
    public static final String M45_E = "ENDOFL";
    /**
     * The M45 card error uses the SLI frame, not the OFL frame of M45_B and M45_E.
     */
    public static final String M45_SD_ERROR = "BEGSLICARDFAILENDSLI";

    // M851 probe offset z
    public static final String M851_SEND = "M851";
    public static final String M851_B = "BEGZPO";
    public static final String M851_E = "ENDZPO";
}
