/*
 * Static helpers that cut an array or a map into consecutive chunks of at most a given size.
 */
package com.alvavia.xpush.service.notification.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CollectionUtil {

  private CollectionUtil() {}

  /**
   * 지정한 숫자만큼 리스트 나눔
   * @param array
   * @param section
   * @return 리스트(Section)를 가지고 있는 리스트
   */
  public static <T> List<List<T>> split(T[] array, int section) {
    // Chunks are subList views over Arrays.asList, so writes to them go through to the given
    // array.
    List<T> list = Arrays.asList(array);
    List<List<T>> lists = new ArrayList<>();
    int listSize = list.size();
    // Ceiling division: 7 items with section 3 give 3 chunks, [0,3), [3,6) and [6,7); an empty
    // array gives none, and section 0 throws ArithmeticException.
    int listCount = (listSize + section - 1) / section;
    int startRow = 0;
    int endRow = section;
    for (int i = 0; i < listCount; i++) {
      if ((listSize - startRow) > section) {
        lists.add(list.subList(startRow, endRow));
      }else {
        lists.add(list.subList(startRow, listSize));
      }
      startRow = endRow;
      endRow += section;
    }
    return lists;
  }
  
  /**
   * Hashmap 지정한 숫자 만큼 데이터 쪼개기
   * @param map
   * @param section
   * @return Hashmap을 가지고있는 array list
   */
  public static ArrayList<HashMap> split(Map map, int section) {
    ArrayList<HashMap> deviceList = new ArrayList<HashMap>();
    int index = 0;
    HashMap<String, String> m = null;
    // A new map starts every section keys in the source map's iteration order, e.g. 5 entries with
    // section 2 give maps of 2, 2 and 1; keys and values are cast to String.
    for(String deviceId : (Set<String>)map.keySet()){
        if(index % section == 0){
            m = new HashMap<String, String>();
            deviceList.add(m);
            m.put(deviceId,(String)map.get(deviceId));
        }
        else {
            m.put(deviceId, (String)map.get(deviceId));
        }
        index++;
    }

    return deviceList;
  }
}
