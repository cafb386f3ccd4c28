package com.lordenex.signer.configuration.filter;

import com.lordenex.core.data.context.OriginContext;
import com.lordenex.signer.service.utility.AsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
        new AtomicBoolean(false);
        HttpServletResponse httpServletResponse = (HttpServletResponse)servletResponse;

        String originHeader = ((HttpServletRequest) servletRequest).getHeader("Origin");
        OriginContext.setCurrentOrigin(originHeader);

        AsyncTask asyncTask = new AsyncTask();
        Thread t1 = new Thread(asyncTask);
        t1.start();
        chain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {}
}
