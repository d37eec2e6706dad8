/*
 * Holds fixed data for a netherite plate picture: size constants, the core's centre point,
 * animation tuning values, and int arrays for a shared palette, the core, extra core data, left
 * and right wings, and left and right wing-tip embers. Each array is built once, during class
 * initialization, by passing a string literal to Plates.ints. No field depends on another, so they
 * can be changed one at a time. Every member is package-private and static, so only code in this
 * package reads them, and no instance is ever needed.
 */
package com.cyrilix.speedrun.client.ui;

/**
 * Being final with a private constructor and only static members, the class only groups constants
 * and cannot be subclassed or instantiated.
 */
final class NetheritePlate {
    /**
     * The counts are ints, while the core centre below uses floats, so any position arithmetic
     * mixing the two is carried out in float.
     */
    static final int W = 53;
    static final int H = 48;

    // centre of the core within the plate
    static final float CORE_CX = 26f;
    /**
     * With 53 columns numbered 0 to 52, the x value 26 is the exact middle column. The y value 20
     * sits above the midpoint of 48 rows, which is 23.5, so the core is centred across but placed
     * high.
     */
    static final float CORE_CY = 20f;

    /**
     * An int constant, separate from W even though both are 53 today, so changing the plate width
     * does not change the period and the reverse.
     */
    static final int CYCLE = 53;        // animation period
    static final int TIP_LIFT = 4;      // lift of the wing tips
    static final float FOLD_SHADE = 0.35F; // shading applied where a wing folds

    // ======================================================================
    //  SHARED NETHERITE PALETTE
    // ======================================================================

    static final int[] PAL = Plates.ints(
            "J4H//wKW//8Lkf//C5f//wKe//8oiP//AZf//wyR//8lKTj/KoH//wqY//8dGx7/Mnr//zN+//8dHCH/HRwi/wqg//8rh///Jis//wya"
            + "//8Bov//DpH//yktPv8OkP//OHn//xOZ//8AAAD/R3H8/0h1//8eHCH/E6D//zl///8Ol///Ky9G/w6a//9Xav//Bpb//0l2//8JCg//GIv"
            + "//xiO//8JChD/Hhwg/0t7//8Gnv//WnD//zCD//9wfpz/N4D//1Rw8P8gIy//Kyw7/xOO//8YHVf/E5H//ystPv8hJTP/VnT//zqH//91hrD/Mov//w"
            + "ua//9xf53/HiAu/3F+m/8PnP//U3D1/x4bHv8dGh7/JSc0/05x7v8xM0P/EYr//xgcVv9Ja/X/PG///y1y//8lgv//I4j//xkdV/8Rjf//MjRG/1B0/P"
            + "8mKDf/Hhsg/xCj//92g6r/HyIz/3eHsv8Mo///L4H//wyb//8hJDP/LC9C/zY7UP8UnP//bmDa/x4aHv8JCg7/KSs5/21c0v83OEr/GBxV/1Ve5v8bGy"
            + "7/M1v//xkdVv84OU3/b17c/yosPP8fGyD/cmLm/xWh//85PVf/LjJJ/yMmOP8Nov//Mor//11m//8eHCL/EZP//w2Z//8vM0n/PEFa/0BEXf8okv//b1/a"
            + "/x4aHf8xM0L/kUSv/xkcVP9YWuD/Gxst/1JVbf9TVW3/OztU/0dX9f+URbb/MjRF/x8bH/90Yeb/KZb//0NGY/8/Q2D/MjVP/w6e//8Sm///IB4m/2"
            + "Nt//9lZf//Jxwi/xiR//8kjv//REhh/yaT//90Xtf/ISIu/wkJDv84Okz/GRxT/1dt4v9TVGz/MDFC/3V2lv87O1P/WGTk/xkcVf86O07/IyMw/yAbH/"
            + "96YOH/KJb//0hKZ/8amP//KB4l/2xq//9lZP//MRwh/ykcIf8PlP//IZL//3xZzv9ISlj/ODlK/1Jl5P9TVGv/U1Nr/zExQv9UVGz/PDtT/15h3/8aHF"
            + "X/OjpN/0tLW/8KCg//glvW/yOV//8Qmf//Lx0k/zEdJP9taf//Y2b//xYAAP8rHCH/Hxwg/xaO//90XNf/Hxse/xgZPP9ISVf/Pj5P/xkcUv9PYef/MB"
            + "ss/4GAnv+AgJ7/dnWU/1RTav9VU2r/d3WU/4KBoP8pGy3/WlDk/0A/Uv9MSln/GRk+/yEbHv96Xtv/Ihwi/zUdI/8UAAD/amr//1hw//8PAAD/IBsg/x"
            + "yI//8ogf//T237/x8aHv8fGh3/Kio2/xkZPP8+PU//Pz5P/xkcUf9cW9n/Nxss/yQcJf8dHCX/gYCd/4KAnf8fHCX/Oxst/11U4f8aHFP/Qj5R/0E+Uf"
            + "8aGT3/LCo3/1Ru//8rgv//Hor//yIcIf8aAAD/EwAA/15z//9Dff//KBMc/xkKEP8gGx7/Kyo3/zk4R/8ZGTv/d3WF/1ZEVf8aHFH/bFTM/zgbLP9dU2"
            + "n/MjBB/1ZTaf95dZL/HRwk/1dTaf8zMUH/QTpS/0AbLP9hYNv/GxxS/1pFVv99d4f/Ghk8/zw4SP8tKjj/Ihsf/ycKEP8mFB3/SYD//0x+//8oFh7/GQ"
            + "oP/x8dKf8cGyb/Liw5/zs4SP9CP1H/KilK/0tIVP9XRFP/GhtQ/3tPv/89Gyv/YFNp/3p0kf97dJH/WFNp/3x1kv9EOlH/Qhss/2lW0/8bHFH/W0RV/0"
            + "9JVv8sKUv/R0BS/z84Sf8xLDr/Ixse/x4bJv8hHir/JgoQ/yYWH/9Sgf//aG/2/yUXIP8WCg//T0tc/ygmM/8qKDX/CgkO/01JVv9EQFH/KilJ/0xIU/"
            + "9YQ1P/GhtP/4VDuP9fGyv/ZFNo/zMwQP9XU2j/WFNo/x4cJP98dJD/WVNp/zQwQP9GOlH/XBss/3lX0P9dRFX/UElV/y0pS/9JQFL/SEBR/1NKV/8LCg"
            + "7/Lig2/ywmM/9WTF7/HwoP/yIXIf9xcf//jF3V/x4WIP8OCg//Mi48/zMuPf84M0P/Ghk7/05JVf9HQVL/WkRT/ysoSf98dIH/VW/d/xsbTv+KSLX/XR"
            + "or/5B+mv+If5v/WVJo/1lTaP9aU2j/iX+b/4p/m/+Uf5v/dBsr/3Nazf8cHFD/WXDi/4N1hP8uKUr/YURV/0xBU/9VSVb/HRk7/z00Q/83Lj3/Ni49/xIK"
            + "D/8eFyD/l17a/5VYzP8ZFiD/HBk9/zUvPv86M0L/QzxM/xsZOv9KQlT/SkFS/1xDU/9oZtD/fnOA/1xs1/+ITbT/JBor/0AbJP8gGyT/Hxsk/4p+mv+Lfp"
            + "r/i3+a/x8cJP8hHCT/VRwk/0MbK/9vWc7/HBxP/2Fu2/+GdYL/b2fV/2NEVP9PQlP/UEJV/x0ZOv9IPE3/QDRD/zowPv8fGj7/HBYh/6Ja0v+SW83/Gx"
            + "gh/4d3iP9DO0v/S0FS/xsYOf+DdIL/TkNU/15DUv9tZcz/rZqu/2No0v+QPK//RRor/1o6T/9cUmf/NTA//zYwP/9DOlD/XzpQ/0saK/91YMr/HRtP/2"
            + "pp1P+4nLL/dGfP/2VEVP9URFX/j3WE/x4ZOv9TQVP/SjtL/5N4if8fGT3/Hhki/6Bd0v+MX8//HRki/1ZJVv9OQVL/UURV/y8pSf9TSFP/YENS/1ly3/"
            + "9wZM3/e1/C/xwbTv+MUbX/WBoq/1U6T/9eUmf/NzA//4R0jv9fUmf/WzpP/0EaK/9vZND/HRtO/4NgxP94ZtH/YXPi/2hEVP9bSFT/MylJ/1lEVv9VQV"
            + "P/XkpW/yAZPP8iGSL/mWDV/4lg0f8qHCX/Hhk7/1hJVf9TRFb/ZERT/zApSP9VSFP/YkNS/15u2/9zZc3/fV7D/x0bTf97WMP/VBoq/185Tv9JOk7/Y1"
            + "Jm/0w6T/9KOk//JBoq/29lz/8eG07/hl/E/3tmzv9mb97/a0RT/11IU/80KUn/bkRU/1xEV/9hSVX/Ihk7/zUdJf+WYtf/iGLR/0EhK/8gGTr/kHaE/1"
            + "dGV/9mRFP/MSlI/4x0gf9lRFP/Ymza/3Vjzf+Ic4D/fl3D/25az/9DGir/VRoq/1caKv88Gir/cz3M/4Zexf+SdID/fmTP/2tt3P9uRFP/mXWC/zYpSf"
            + "9xRFT/X0ZY/592hf8lGTv/TSEs/5Zj1/+HY9D/WCs3/zYpSv+UdoT/WkZY/2lEU/9zZNP/kHSB/2dEU/9qatf/jXSA/z0yPf+Lc37/nk2s/x4bTf9mWN"
            + "T/b17O/3pYyP9+PsX/e07F/x8bTf+oTaz/lXN//0IyPv+XdIH/dGvZ/3BEU/+ddYL/fmXU/3VEU/9jR1n/o3aE/z8pS/9mKzj/lWTV/4ph0f9pNEP/Nyl"
            + "K/5d1hP95Y9T/emPQ/3pj0v+TdIH/TTxL/3Bn1P9LOkn/STlI/0o7Sf+hTav/HxtM/6tNrP9PPEn/TzpJ/1E7Sf97aNb/VTxM/6F1gv+HZNP/h2TS/4Zk1P"
            + "+ndoT/QilK/3M0RP+YY9T/kl/O/3E8S/84KUr/zpyy/4Fi0f+BYs7/ypuv/3ti0P9zY9L/UD1L/3Vfy/92Y8j/fGPI/35gzf9WPkv/fWTU/4hj0f/enLH/jm"
            + "PP/49j0v/lnLL/QylK/3o8TP+fYND/l17J/3M9Tf84KUn/jV/M/4hfyf9mZtn/q0io/005Rv8+eur/N3zx/zp98f9Be+v/UTlG/7VJqP9uZtv/lWDM/5xf"
            + "zP9DKUn/ej1N/6Vey/+gWcX/dT9P/zkpSf+aWsP/cmPM/zd88v9KNUH/RXPo/0hz6P9MNUH/On3y/3hjzP+qWsT/dz9P/61Zxv+mVsH/ZzxM/8JKr/8pf/"
            + "r/K3/6/9VKrv9iPEz/tlfC/7xMsf/PTbH/");

    // ======================================================================
    //  CORE
    // ======================================================================

    static final int[] CORE = Plates.ints(
            "GAs1ABkLNQAaCzUAGws1ABwLNQAXDEkAGAxKABkMSwAaDEwAGwxNABwMTgAdDE8AFg1mABcNZwAYDWgAGQ1oABoNaAQbDWgAHA1oAB0NaQAeDWoAFQ"
            + "6CABYOgwAXDoQAGA6FABkOhQQaDoUEGw6GBBwOhwAdDmgAHg6IAB8OagAUD58AFQ+gABYPhAAXD6EAGA+hBBkPogQaD6MEGw+iBBwPoQQdD6QAHg+EAB8PpQ"
            + "AgD6YAExCfABQQuAAVEIQAFhC5ABcQuQQYEKIEGRC6BBoQuQQbELkEHBC7BB0QvAQeEL0AHxCEACAQvgAhEL8AEhHTABMR1AAUEdUAFRHWABYR1wQXEdgEGB"
            + "HZBBkR2QQaEdkEGxHZBBwR2gQdEdsEHhHcBB8R3AAgEd0AIRHeACIRvwASEvQAExL1ABQS9gAVEvcEFhL4BBcS+AQYEvkEGRL5BBoS+AQbEvoEHBL6BB0S+A"
            + "QeEvgEHxL7BCAS/AAhEv0AIhL+ABITEwETExQBFBMVBRUTFgUWExcFFxMYBRgT+AQZE/gEGhMZBRsTGgUcE/gEHRMbBR4THAUfEx0FIBMeBSETHwEiEyABEh"
            + "Q1ARMUNgEUFDcFFRQ4BRYUOQUXFBgFGBQbBRkUGgUaFDoFGxQaBRwUGwUdFDsFHhQ8BR8UPQUgFD4FIRQ/ASIUQAESFVkBExVaARQVWwUVFVwFFhVdBRcVXg"
            + "UYFV8FGRVgBRoVYQUbFWAFHBViBR0VYgUeFWMFHxVkBSAVZQUhFWYBIhVAARIWgQETFoIBFBaDARUWhAUWFoUFFxaFBRgWhgUZFoYFGhZgBRsWhwUcFogFHR"
            + "aJBR4WigUfFosFIBaMASEWjQEiFo4BEheBARMXqQEUF6oBFRerARYXrAUXF60FGBetBRkXrgUaF68FGxewBRwXsQUdF7EFHheyBR8XswEgF7QBIRe1ASIXtgET"
            + "GIEBFBjQARUY0QEWGNIBFxjTBRgY1AUZGK0FGhitBRsYrQUcGNUFHRjWBR4Y1wEfGNgBIBjZASEY2gEUGfMBFRn0ARYZ9QEXGfYBGBn3BRkZ+AUaGfkFGxn4BR"
            + "wZ+gUdGfsBHhn8AR8Z/QEgGf4BFRoXAhYaGAIXGhkCGBoaAhkaGwYaGhwGGxodBhwaHgIdGh8CHhogAh8aIQIWGxcCFxs7AhgbPAIZGz0CGhv1BRsbPgIcGz"
            + "8CHRtAAh4bIQIXHFwCGBxdAhkcXgIaHF8CGxxgAhwcYQIdHGICGB1/AhkdfwIaHX8CGx1/AhwdfwI=");

    // additional core data
    static final int[] CORE_EXTRA = Plates.ints(
            "EgAAAAkAAAAAAAAACQAAABIAAAAdAAAAFAAAAAoAAAAAAAAACgAAABQAAAAdAAAAKgAAACEJAAAXAAAADAAAAAAAAAAMAAAAFwAAACEAAAAqAAAAOAAAADAAAAAmCAAAGgAAAAAAAAAAAAAAAAgAABoAAAAmAAAAMAAAADgAAABHAAAAQAAAADcAAAAsAAAAAAcAAAAAAAAAAAAAAAcAAAAAAAAsAAAANwAAAEAAAABHAAAAVQAAAFAAAABJAAAAQAAAAAAAAAAABQAAAAAAAAAGAAAAAAAAAAAAAAAAAABAAAAASQAAAFAAAABVAAAAYgAAAF8AAABaAAAAVAAAAAAAAAAAAAAAAAAAAAAEAAAAAAAAAAAAAAAAAAAAAAAAAAAAAFQAAABaAAAAXwAAAGIAAABsAAAAaQAAAGUAAAAAAAAAAAAAAAAAAAAAAAAAAAMAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAGUAAABpAAAAbAAAAHUAAAB0AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAIAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAHQAAAB1AAAAgAAAAIAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAgAAAAIAAAACKAAAAiwAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAACAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAACLAAAAigAAAJMAAACWAAAAmgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAADAAAAAAAAAAAAAAAAAAAAAAAAmgAAAJYAAACTAAAAnQAAAKAAAAClAAAAqwAAAAAAAAAAAAAAAAAAAAAAAAAABQAAAAQAAAAAAAAAAAAAAAAAAKsAAAClAAAAoAAAAJ0AAACqAAAArwAAALYAAAC/AAAAAAAAAAAAAAAABgAAAAAAAAAAAAAABgAAAAAAAL8AAAC2AAAArwAAAKoAAAC4AAAAvwAAAMgAAADTAAAAAAAAAAAIAAAAAAAAAAAAAAAHAADTCQAAyAAAAL8AAAC4AAAAxwAAAM8AAADZAAAA5QkAAAAAAAAAAAAAAAAAAOUAAADZAAAAzwAAAMcAAADVAAAA3gAAAOgAAADzAAAAAAAAAPMAAADoAAAA3gAAANUAAADiAAAA6wAAAPUAAAD/AAAA9QAAAOsAAADiAAAA7QAAAPYAAAD/AAAA9gAAAO0AAAA=");

    // ======================================================================
    //  WINGS
    // ======================================================================

    static final int[] WING_L = Plates.ints(
            "DgcABBEHAQQSBwIEDAgGBA0IBwQOCAgADwgJBBAICgQRCAsAEggLABMIDAQLCRUEDAkWAA0JFwQOCRgEEAkZBBEJCwASCRoAEwkbBAkKIwQMCiQEDwolBB"
            + "AKCwARCgsAEgomABMKGgAUCicECAsuBAkLLwAKCzAEDwsxBBALCwARCzIAEgsmABMLMwAUCzQEBww9BAgMPgAJDD8ACgxAAAsMQQQODEIEDwxDABAMRAARDEUA"
            + "EgxGBBMMRwAUDEgEBQ1aBAcNWwQIDVwACQ1dAAoNXgALDV8EDg1gAA8NYQAQDWIAEQ1jABINZAATDWUABA52BAUOdwAGDngEBw55BAgOegAJDnsACg58AA"
            + "sOfQQNDn4ADg5DAA8OfwAQDmIAEQ6AABIOgQAED5UABQ+WAAYPlwQID5gECQ+ZAAoPmgQMD5sADQ9DAA4PfwAPD5wAEA+dABEPngAEELAABRCxAAYQsgAHEL"
            + "MECRC0BAwQtQANEBoADhBiAA8QtgAQELcABBHJBAURygAGEcsABxHMAAgRzQQLEc4ADBHPAA0RGgAOEdAADxHRABAR0gAEEugEBRLKAAYS6QAHEuoACBLrBA"
            + "kS7AQKEu0ECxLuAAwS7wANEvAADhLxAA8S8gAQEvMABBMKBQUTCwEGEwwBBxMaAAgTGgAJEw0BChMaAAsTGgAMEw4BDRMPAQ4TEAEPExEBEBMSAQQUKgUFFC"
            + "sBBhQsAQcULQEIFC4BCRTiAAoUGgALFC8BDBQwAQ0UMQEOFDIBDxQzARAUNAEEFU0FBRVOAQYVTwEHFVABCBVRAQkVUgEKFVMBCxVUAQwVVQENFVUBDhVWAQ"
            + "8VVwEQFVgBBBZ0AQUWdQEGFnYBBxZ3AQgWeAEJFnkBChZ6AQsWewEMFnwBDRZ9AQ4WfgEPFn8BEBaABQQXnAEFF50BBheeAQcXnwEIF6ABCRehAQoXogELF6MB"
            + "DBekAQ0XpQEOF6YBDxenARAXqAUEGMQBBRjFAQYYngEHGMYBCBjHAQkYyAEKGMkBCxjKAQwYywENGMwBDhjNAQ8YzgEQGM8FBBnoAQUZ6QEGGZUBBxnqAQ"
            + "gZ6wEJGewBChntAQsZ7gEMGe8BDRnwBQ4Z8QEPGfIBBBoLAgUaDAIGGg0CBxoOAggaDwIJGhACChoRAgsaEgIMGhMCDRoUBg4aFQIPGhYCBBsuAgUbLwIGGz"
            + "ACBxsxAggbMgIJGzMCChs0AgsbNQIMGzYCDRs3Bg4bOAIPGzkCEBs6AgQcTgIFHE8CBhxQAgccUQIIHFICCRxTAgocVAILHFUCDBxWAg0cVwIOHFgCDxxZAh"
            + "AcWgIRHFsCBB1xAgUdcgIGHXMCBx10AggddQIJHXYCCh13AgsdeAIMHXkCDR16Ag4dewIPHXwCEB19AhEdfgIEHo4CBR6PAgYekAIHHpECCB6SAgoekwILHp"
            + "QCDB6VAg4elgIPHpcCEB6YAgQfpgIFH6cCBh+oAgcfqQILH6oCDx+rAgQgugIFILsCBiC8AgcgvQIEIckCBSHKAgYhywIFItEC");

    /**
     * Built from its own string rather than by mirroring WING_L in code, so a change to one wing
     * is not carried over to the other and must be made in both.
     */
    static final int[] WING_R = Plates.ints(
            "IgcDBCMHBAQmBwUEIQgNBCIIDgAjCA8AJAgQBCUIEQQmCBIAJwgTBCgIFAQhCRwEIgkaACMJHQAkCR4EJgkfBCcJIAQoCSEAKQkiBCAKKAQhChoAIgopAC"
            + "MKKgAkCh0AJQorBCgKLAQrCi0EIAs2BCELNwAiCyYAIws4ACQLKgAlCzkEKgs6BCsLOwAsCzwEIAxQBCEMUQAiDFIEIwxTACQMVAAlDCoAJgw5BCkMVQQqDF"
            + "YAKwxXACwMWAAtDFkEIQ1rACINbAAjDW0AJA0mACUNbgAmDW8AKQ1wBCoNcQArDXIALA1zAC0NdAQvDXUEIg6JACMOigAkDiYAJQ6LACYOiwAnDowAKQ6NBC"
            + "oOjgArDo8ALA6QAC0OkQQuDpIELw6TADAOlAQjD6cAJA8mACUPqAAmD4sAJw+pACgPqgAqD6sEKw+sACwPmgQuD60ELw+uADAPrwAkEMAAJRDBACYQwgAnEB"
            + "oAKBDDACsQxAQtEMUELhDGAC8QxwAwEMgAJBHfACUR4AAmEeEAJxEaACgR4gApEeMALBGXBC0R5AAuEeUALxHmADAR5wAkEv8AJRIAASYSAQEnEgIBKBLiAC"
            + "kS4gAqEgMFKxIEBSwSBQUtEgYBLhIHAS8SCAEwEgkFJBMhASUTIgEmEyMBJxMkASgTJQEpExoAKhMaACsTJgEsExoALRMaAC4TJwEvEygBMBMpBSQUQQElFE"
            + "IBJhRDAScURAEoFEUBKRRGASoUGgArFEcBLBRIAS0USQEuFEoBLxRLATAUTAUkFWcBJRVoASYVaQEnFWoBKBVrASkVbAEqFW0BKxVuASwVbwEtFXABLhVxAS"
            + "8VcgEwFXMBJBaPBSUWkAEmFpEBJxaSASgWkwEpFpQBKhaVASsWlgEsFpcBLRaYAS4WmQEvFpoBMBabASQXtwUlF7gBJhe5AScXugEoF7sBKRe8ASoXvQErF7"
            + "4BLBe/AS0XwAEuF8EBLxfCATAXwwEkGNsBJRjcASYY3QEnGN4BKBjfASkY4AEqGOEBKxjiASwY4wEtGOQBLhjlAS8Y5gEwGOcBJRn/ASYZAAInGQEGKBkCAi"
            + "kZAwIqGQQCKxkFAiwZBgItGQcCLhkIAi8ZCQIwGQoCJRoiAiYaIwInGiQGKBolAikaJgIqGicCKxooAiwaKQItGioCLhorAi8aLAIwGi0CJBtBAiUbQgImG0"
            + "MCJxtEBigbRQIpG0YCKhtHAisbSAIsG0kCLRtKAi4bSwIvG0wCMBtNAiMcYwIkHGQCJRxlAiYcZgInHGcCKBxoAikcaQIqHGoCKxxrAiwcbAItHG0CLhxuAi"
            + "8cbwIwHHACIx2AAiQdgQIlHYICJh2DAicdhAIoHYUCKR2GAiodhwIrHYgCLB2JAi0digIuHYsCLx2MAjAdjQIkHpsCJR6cAiYenQIoHp4CKR6fAioeoAIsHq"
            + "ECLR6iAi4eowIvHqQCMB6lAiUftAIpH7UCLR+2Ai4ftwIvH7gCMB+5Ai0gxgIuILcCLyDHAjAgyAIuIc4CLyHPAjAh0AIvItIC");

    // wing-tip embers

    static final int[] EMBER_L = Plates.ints("Ex6ZAhIfrAITH60CFB+uAhUfrwITIL4CFCC/AhUgwAIWIMECFSHMAg==");
    /**
     * Like the wings, the two ember arrays come from separate literals and are not derived from
     * each other. Like every array here, only the reference is final, so any code in the package
     * that writes into one of these arrays changes it for all readers. If Plates.ints throws for
     * any of these literals, class initialization fails, and every later use of this class fails
     * with it.
     */
    static final int[] EMBER_R = Plates.ints("IR6aAh8fsAIgH7ECIR+yAiIfswIeIMICHyDDAiAgxAIhIMUCHyHNAg==");

    /**
     * Private and empty, so nothing outside this class can create an instance.
     */
    private NetheritePlate() {
    }


}
