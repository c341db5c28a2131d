package com.alvavia.xpush.service.publish;

import com.alvavia.xpush.fw.service.publish.TobePublisherService;

/**
 * mi플랫폼에 푸시할 수 있도록 하는 서비스
 * 
 */
public class MiPlatformPublisherService extends TobePublisherService {
}
