/*
 * Maps the integer result codes of ad calls to fixed English messages.
 */
package com.kwai.allin.ad;

/**
 * Result codes handed to the game, with their messages.
 */
public class ADCode {
    public static String code2msg(int code) {
        switch (code) {
            case 0:
                return "success";
            case 101:
                return "not init or load fail";
            case 102:
                return "slot id is empty";
            case 104:
                return "video is skip";
            case 105:
                return "reward fail";
            case 106:
                return "please not repeat load";
            case 107:
                return "network error";
            // Any code without a case, such as 103, gets the generic message.
            default:
                return "error unknown";
        }
    }
}
