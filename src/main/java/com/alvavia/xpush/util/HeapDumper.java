package com.alvavia.xpush.util;

import java.lang.management.ManagementFactory;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * HotSpot 진단 MBean으로 힙 덤프 파일을 만드는 유틸리티 클래스
 */
public class HeapDumper {

	private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

	private HeapDumper() {
	}

	/**
	 * 힙을 hprof 파일로 덤프한다. live가 true이면 살아 있는 객체만 덤프한다.
	 * 실패하면 스택 트레이스만 출력한다.
	 */
	public static void dumpHeap(String fileName, boolean live) {
		try {
			HotSpotDiagnosticMXBean bean = ManagementFactory.newPlatformMXBeanProxy(
					ManagementFactory.getPlatformMBeanServer(), HOTSPOT_BEAN_NAME, HotSpotDiagnosticMXBean.class);
			bean.dumpHeap(fileName, live);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
