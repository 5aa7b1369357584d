/*
 * Names three display modes as plain constants with no fields or behaviour.
 */
package com.lordetro.workstation.kaixin;

enum DisplayMode{
        IMG_MODE,
        CHECKLIST_MODE,
        OB_RECORD_MODE
    }
