/*
 * Abstract base for controllers that supplies an injected Notification bean and a helper that logs
 * the origin OriginFilter stored in OriginContext for the current request.
 */
package com.lordenex.signer.controller;

import com.lordenex.core.bean.Notification;
import com.lordenex.core.data.context.OriginContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseController {

    private final Logger log = LoggerFactory.getLogger(BaseController.class);

    @Autowired
    protected Notification notification;

    public void logOrigin() {
        log.info("CHECK : {}", OriginContext.getCurrentOrigin());
    }
}
