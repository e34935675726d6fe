/*
 * Configuration keys that the executor and validator both read for recipients, message and
 * attachment.
 */
package com.valvono.plugin.emailattachment;

public interface Constants {
    String KEY_ATTACHMENT_TYPE = "attachmentType";
    String KEY_ATTACHMENT = "attachment";
    String KEY_BODY = "body";
    String KEY_SUBJECT = "subject";
    String KEY_CC = "cc";
    String KEY_TO = "to";
}
