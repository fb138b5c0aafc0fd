/*
 * Integer command codes from 12100 to 12109, with no constant for 12108, grouped so that annotated
 * int parameters accept only these values.
 */
package com.ralnevio.core.commands;

import android.support.annotation.IntDef;
import android.support.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Keep
public class eProcessGLCommands {
    public static final int ePC_ProcMgr_SetLicense = 12100;
    public static final int ePC_ProcMgr_Process = 12101;
    public static final int ePC_ProcMgr_ProcessAsync = 12102;
    public static final int ePC_ProcMgr_Init = 12103;
    public static final int ePC_ProcMgr_ProcessImage = 12104;
    public static final int ePC_ProcMgr_StartNewDocument = 12105;
    public static final int ePC_ProcMgr_StartNewPage = 12106;
    public static final int ePC_ProcMgr_Unload = 12107;
    public static final int ePC_ProcMgr_CheckDatabase = 12109;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ePC_ProcMgr_SetLicense, ePC_ProcMgr_Process, ePC_ProcMgr_ProcessAsync, ePC_ProcMgr_Init, ePC_ProcMgr_ProcessImage,
            ePC_ProcMgr_StartNewDocument, ePC_ProcMgr_StartNewPage, ePC_ProcMgr_Unload, ePC_ProcMgr_CheckDatabase})
    public @interface ProcessGLCommands{}


}
