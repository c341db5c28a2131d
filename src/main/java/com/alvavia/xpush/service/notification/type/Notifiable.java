package com.alvavia.xpush.service.notification.type;

/**
 * This represents object that you can send to notification channel and receive on mobile devices. 
 */
public interface Notifiable {

}
