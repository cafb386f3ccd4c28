/*
 * STOMP controller for e-ledger package downloads. A message to /edefter/download is handed to
 * PackageService.download, and its PackageResponse is published to
 * /topic/edefter/downloadresponse. It keeps no state beyond the injected service.
 */
package com.lordenex.signer.controller;

import com.lordenex.signer.model.PackageRequest;
import com.lordenex.signer.model.PackageResponse;
import com.lordenex.signer.service.PackageService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.stereotype.Controller;

@Controller("packageController")
public class PackageController {

    @Autowired
    @Qualifier("packageService")
    private PackageService packageService;

    @MessageMapping("/edefter/download")
    @SendTo("/topic/edefter/downloadresponse")
    public PackageResponse downloadPackage(PackageRequest packageRequest){
        return packageService.download(packageRequest);
    }

}
