/*
 * Empty Spring component that component scanning registers as a bean.
 */
package com.lordenex.core.bean;

import org.springframework.stereotype.Component;

@Component
public class Notification {
}
