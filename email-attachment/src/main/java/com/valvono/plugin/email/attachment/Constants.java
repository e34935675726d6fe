/*
 * Step-data keys shared by Executor, which reads them, and Validator, which checks them, so both
 * name each email field alike.
 */
package com.valvono.plugin.email.attachment;

public interface Constants {
    /**
     * Validator requires this and KEY_ATTACHMENT together: both non-blank or both blank.
     */
    public static final String KEY_ATTACHMENT_TYPE = "attachment_type";
    public static final String KEY_ATTACHMENT = "attachment";
    public static final String KEY_BODY = "body";
    public static final String KEY_SUBJECT = "subject";
    public static final String KEY_CC = "cc";
    public static final String KEY_TO = "to";
}
