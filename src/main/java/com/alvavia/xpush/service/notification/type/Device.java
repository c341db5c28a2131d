package com.alvavia.xpush.service.notification.type;

/**
 * 알림을 받을 단말
 *
 */
public class Device {
}
