package com.fenmera.elocker.console.core.model;

/**
 * @Project: elocker
 * @Description: AWS Iot Shadow Document metadata node; no member of it is read yet
 */
public class LockerShadowMetadata {
}
