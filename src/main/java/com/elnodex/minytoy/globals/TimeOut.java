/*
 * Holds integer timeout limits, one per command, each prefixed by the area that sends it; the code
 * gives no unit. Values range from 5 for quick queries to 150 for G27. One command can have
 * separate limits, as SETTING_SEND_M851 and MAIN_SEND_M851 do, so each can change alone.
 */
package com.elnodex.minytoy.globals;

/**
 * timeouts
 */
public class TimeOut {

    public static final int SETTING_SEND_G90_DOWN = 5;
    public static final int SETTING_SEND_G90_UP = 5;

    /**
     * The three movement commands M6, M5 and M9 share a limit of 50, ten times the 5 used by most
     * short queries.
     */
    public static final int SETTING_SEND_M6 = 50;
    public static final int SETTING_SEND_M5 = 50;
    public static final int SETTING_SEND_M9 = 50;
    public static final int SETTING_SEND_M854 = 5;
    public static final int SETTING_SEND_M851 = 5;
    public static final int SETTING_SEND_G91 = 5;
    public static final int SETTING_SEND_M36 = 5;
    public static final int SETTING_SEND_G27 = 150;

    public static final int PRINT_SEND_M24 = 5;
    public static final int PRINT_SEND_M25 = 30;
    public static final int PRINT_SEND_M26 = 5;
    public static final int PRINT_SEND_M35 = 5;

    public static final int PRINT_SEND_M0 = 60;

    public static final int PRINTING_LOAD_SEND_M612 = 10;
    public static final int PRINTING_LOAD_SEND_M613 = 5;
    public static final int PRINTING_LOAD_SEND_M615 = 50;

    public static final int MAIN_SEND_M37_CONN = 30;
    public static final int MAIN_SEND_M37_DISCONN = 10;
    public static final int MAIN_SEND_M37_LOGOUT = 10;

    public static final int MAIN_SEND_M108 = 5;

    public static final int MAIN_SEND_M113_S210 = 10;

    public static final int MAIN_SEND_M118 = 5;


    public static final int MAIN_SEND_M68 = 5;

    public static final int MAIN_SEND_M596 = 10;
    /**
     * M598 gets 130, far above M596 at 10 and M599 at 15.
     */
    public static final int MAIN_SEND_M598 = 130;
    public static final int MAIN_SEND_M599 = 15;

    public static final int MAIN_SEND_M851 = 5;
    public static final int MAIN_SEND_M43 = 5;
    public static final int MAIN_SEND_M45 = 10;

    public static final int DECODE_SEND_M33_TXT = 10;
    public static final int DECODE_SEND_M33_PNG = 10;

    private static final int MIN_STEP=5;

}
