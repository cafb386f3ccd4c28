/*
 * Runnable that logs the origin OriginContext holds for the thread that runs it.
 */
package com.lordenex.signer.service.utility;

import com.lordenex.core.data.context.OriginContext;

import org.slf4j.*;

public class AsyncTask implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(AsyncTask.class);

	@Override
	public void run() {
		log.info("Origin: {}", OriginContext.getCurrentOrigin());
	}
}
