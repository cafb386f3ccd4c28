/*
 * Servlet filter that runs for each request reaching it: it records the request's Origin header in
 * OriginContext, starts a background AsyncTask thread, then hands the request on down the chain.
 * Code later in the same request, such as BaseController.logOrigin, reads the value back through
 * OriginContext.getCurrentOrigin.
 */
package com.lordenex.signer.configuration.filter;

import com.lordenex.core.data.context.OriginContext;
import com.lordenex.signer.service.utility.AsyncTask;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;

@Component
public class OriginFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(OriginFilter.class);
    private static final String ORGANIZATION_HEADER = "X-OrganizationID";
    @Value("${filter.url-exclusion-list:/connect/**}")
    private List<String> urlExclusionList;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {}

    private AntPathMatcher pathMatcher = new AntPathMatcher();

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        // The cast assumes an HTTP request, and any other ServletRequest type throws
        // ClassCastException. getHeader returns null when the client sent no Origin header, and
        // that null is stored as is.
        String originHeader = ((HttpServletRequest) servletRequest).getHeader("Origin");
        OriginContext.setCurrentOrigin(originHeader);

        // A new thread is created for each request and never joined, so AsyncTask runs alongside
        // the rest of the chain and the response does not wait for it.
        new Thread(new AsyncTask()).start();
        // The chain is called only after the origin is set, so controllers further down see this
        // request's value.
        chain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {}
}
