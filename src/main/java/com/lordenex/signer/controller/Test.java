/*
 * Standalone program, run outside Spring, that loads a saved MIME message from disk with
 * MailSigner and writes the bytes MailSigner would sign to a second file so they can be inspected.
 */
package com.lordenex.signer.controller;

import java.io.File;

import org.apache.commons.io.FileUtils;

import com.lordenex.signer.mail.kep.MailSigner;

public class Test {

    public static void main(String args[]) throws Exception {
        byte[] fileBytes = FileUtils.readFileToByteArray(new File("/home/user/Desktop/examplecorp/b86a273d-0c8e-4ceb-8296-5020bf44177d"));
        MailSigner mailSigner = new MailSigner();
        mailSigner.load(fileBytes);

        byte[] signable = mailSigner.getSignable();

        FileUtils.writeByteArrayToFile(new File("/home/user/Desktop/examplecorp/signable2"), signable);
    }
}
