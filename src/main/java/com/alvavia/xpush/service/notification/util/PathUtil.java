package com.alvavia.xpush.service.notification.util;

import java.io.File;

public final class PathUtil {
  private PathUtil () {}

  /**
   * 입력받은 파일 접두어(파일경로 일 경우)를 확인해서 파일이면 절대 경로를 붙여서 리턴 한다.
   * xpush.home, user.dir, current dir 순으로 처리
   */
  public static final String attachXpushHome(String filepath) {
    File f = null;
    String realPath = null;
    
    // A path starting with "/", or with ":\" at index 1 as in "C:\dir", is returned unchanged. Any
    // other path is prefixed with xpush.home, then user.dir, then ".".
    if(filepath.startsWith("/") || filepath.startsWith(":\\", 1)) {
      realPath = filepath;
    }else {
      realPath = System.getProperty("xpush.home");
      if(realPath == null) {
        realPath = System.getProperty("user.dir");
        if(realPath == null) realPath=".";
      }
      realPath = realPath + File.separator + filepath;
    }
    return realPath;
  }
}
