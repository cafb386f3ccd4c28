/*
 * Controller for signing files. Clients upload files over HTTP and get a FileResult back, request
 * signing over STOMP, then download the signed or unsigned content, read the signer list or delete
 * files, each addressed by a UUID path variable. The controller keeps no state of its own and
 * delegates every operation to FileSignService.
 */
package com.lordenex.signer.controller;

import com.lordenex.signer.model.FileResult;
import com.lordenex.signer.model.FileSignRequest;
import com.lordenex.signer.model.SignerInfo;
import com.lordenex.signer.service.FileSignService;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureException;

@RestController("fileSignController")
public class FileSignController {

    private final Logger log = LoggerFactory.getLogger(FileSignController.class);

    @Autowired
    @Qualifier("fileSignService")
    private FileSignService fileSignService;

    @Autowired
    private SimpMessagingTemplate messagingTemplate;

    /**
     * Reachable only as a STOMP message, and the result list is broadcast to
     * /topic/fileSignResponse. The catch rethrows the listed exceptions unchanged.
     */
    @MessageMapping("/fileSign")
    @SendTo("/topic/fileSignResponse")
    public List<FileResult> signFiles(FileSignRequest fileSignRequest) throws Exception{
        try {
            return fileSignService.signFiles(fileSignRequest);
        } catch (IOException | ESYAException | SignatureException e){
            throw e;
        }
    }

    // end-point for file upload
    @PostMapping(path = "/fileSign")
    public FileResult uploadFile(@RequestPart(name = "file") MultipartFile multipartFile) throws Exception{
        return fileSignService.uploadFile(multipartFile);
    }

    /**
     * Both paths map here and uuid is optional. DELETE /fileSign, or a blank uuid, removes every
     * file, while DELETE /fileSign/x removes only x. isBlank treats null, empty and
     * whitespace-only values alike.
     */
    @DeleteMapping(path = {"/fileSign", "/fileSign/{uuid}"})
    public void delete(@PathVariable(name = "uuid", required = false) String fileUUID) throws Exception{
        if(StringUtils.isBlank(fileUUID))
            fileSignService.deleteAll(); //delete all
        else
            fileSignService.delete(fileUUID);
    }

    /**
     * Signed download. The next endpoint calls the service's downloadWithoutSign for the same UUID
     * instead.
     */
    @GetMapping(path = "/fileSign/download/{uuid}")
    public FileResult downloadFile(@PathVariable(name = "uuid") String fileUUID) throws Exception{
        return fileSignService.download(fileUUID);
    }

    @GetMapping(path = "/fileSign/downloadWithoutSign/{uuid}")
    public FileResult downloadUnsigned(@PathVariable(name = "uuid") String fileUUID) throws Exception{
        return fileSignService.downloadWithoutSign(fileUUID);
    }

    /**
     * Returns the signers that the service reports for the file with this UUID.
     */
    @GetMapping(path = "/fileSign/getSignerList/{uuid}")
    public List<SignerInfo> getSignerList(@PathVariable(name = "uuid") String fileUUID) throws Exception{
        return fileSignService.getSignerList(fileUUID);
    }

}
