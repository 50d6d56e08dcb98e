/*
 * Certificate bundle for a locker: id, ARN, key pair, and a certificate that is parsed from text
 * when set.
 */
package com.fenmera.elocker.console.core.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.fenmera.elocker.console.core.util.KeyUtil;

import java.security.cert.Certificate;

/**
 * @Project: elocker
 * @Description: LockerCertificate description
 */
public class LockerCertificate {

    private String certificateId;

    /**
     * The explicit name equals the field name, so the JSON key is "keyPair" as it would be anyway.
     */
    @JSONField(name = "keyPair")
    private KeyPair keyPair;

    private String certificateArn;

    private Certificate certificatePem;

    public String getCertificateId() {
        return certificateId;
    }

    public void setCertificateId(String certificateId) {
        this.certificateId = certificateId;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public String getCertificateArn() {
        return certificateArn;
    }

    public void setCertificateArn(String certificateArn) {
        this.certificateArn = certificateArn;
    }

    public Certificate getCertificatePem() {
        return certificatePem;
    }

    /**
     * Takes text and stores the parsed java.security.cert.Certificate, so the getter and setter
     * types differ. A mapper that matches setters by name must supply a string here.
     */
    public void setCertificatePem(String certificatePem) {
        this.certificatePem = KeyUtil.loadCertificateFromContent(certificatePem);
    }

}
