package com.alvavia.xpush.message;

import com.alvavia.xpush.fw.io.Servant;
import com.alvavia.xpush.service.publish.MiPlatformPublisherServant2;
import com.alvavia.xpush.util.DateTimeUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class XPMessageData {
  // 메시지 처리 시 참고하기 위해 디버그 모드를 설정한다.
  // 디버그 모드일 경우 파싱한 메시지를 문자열로도 저장한다.
  // 메시지를 디코딩 및 복제할 때 배치성능에 영향을 미칠 수 있다.
  // 메모리 낭비를 방지하기 위해 운영환경에서는 반드시 디버그모드를 끄도록 한다.
  private static AtomicBoolean debug = new AtomicBoolean(true);

  /**
   * Only duplicate sets this, and only on the copy. While it is true, the charset and topic
   * setters and compileTopic return without making changes.
   */
  private boolean duplicated = false;
  private boolean compiled   = false;

  private Object compileLock = new Object();

  private String charsetName; // 문자집합 설정

  private Constants.Action action; // 요청(ACTION)
  private String nodeID; // 사용자 단말 ID
  private String sessionId;

  private long recvTimeMilisec; // 메시지를 처리 시작한 시점의 밀리초단위시간
  private String strRecvTimeMilisec; // 메시지를 처리 시작한 시점의 밀리초단위시간
  /**
   * Starts at -1. This class only stores and returns it.
   */
  private long expirationDate = -1L; // 메시지 유효기간

  private long recoverFailCount = 0L; // 복구 실패 횟수

  private String userId; // 사용자 아이디

  private MiPlatformPublisherServant2 servant;

  private Servant providerServant;

  /**
   * Null until initTopicTypeIdMap or setTopicTypIdMap runs. parseREQD and the accessors below,
   * except getTopicTypeIdMap, dereference it, so one of those two must be called first.
   */
  private Map<String, Set<String>> topicTypeIdMap;
  public void initTopicTypeIdMap(){
    this.topicTypeIdMap = new HashMap<String, Set<String>>();
  }

  /**
   * Replaces any earlier id set for the type. HashMap.put stores the set itself, so later changes
   * the caller makes to that set show through here.
   */
  public void setTopicTypeIdMap(String topicType, Set<String> ids) {
    topicTypeIdMap.put(topicType, ids);
  }
  public Map getTopicTypeIdMap() {
    return topicTypeIdMap;
  }
  public Set getTopicTypeIdMapToType() {
    return getTopicTypeIdMap().keySet();
  }
  /**
   * Returns the live set, or null when the type has no entry.
   */
  public Set getTopicTypeIdMapToId(String topicType) {
    return (Set) getTopicTypeIdMap().get(topicType);
  }
  public void setTopicTypeIdMapRemoveType(String topicType) {
    getTopicTypeIdMap().remove(topicType);
  }
  /**
   * Removes one id and drops the type once its set becomes empty; for example, {"T": {"a"}} minus
   * "a" leaves no "T" key. The type must already have a set, or set.remove throws
   * NullPointerException.
   */
  public void setTopicTypeIdMapRemove(String topicType, String id) {
    Set set = getTopicTypeIdMapToId(topicType);
    set.remove(id);
    if(set.size() == 0) setTopicTypeIdMapRemoveType(topicType);
  }

  /**
   * Shows only the string forms; the encoded buffers, times and flags are left out. With debug
   * off, a message filled by parse shows an empty field list here.
   */
  @Override
  public String toString() {
    return "XPMessageData [charsetName=" + charsetName + ", action="
        + action + ", nodeID=" + nodeID + ", sessionId=" + sessionId
        + ", recvTimeMilisec=" + recvTimeMilisec + ", userId=" + userId
        + ", topicTypeIdMap=" + topicTypeIdMap
        + ", messageId=" + messageId + ", topicType=" + topicType
        + ", topicId=" + topicId + ", fields=" + fields
        + ", deviceID=" + deviceID + "]";
  }

  public void setTopicTypIdMap(Map<String, Set<String>> topicTypeIdMap) {
    this.topicTypeIdMap = topicTypeIdMap;
  }

  public String getNodeID() {
    return nodeID;
  }

  public void setNodeID(String nodeID) {
    this.nodeID = nodeID;
  }

  public Constants.Action getAction() {
    return action;
  }

  public void setAction(Constants.Action action) {
    this.action = action;
  }
  /**
   * Uses the enum's valueOf, so the text must match a constant name exactly; an unknown name
   * throws IllegalArgumentException.
   */
  public void setAction(String action) {
    setAction(Constants.Action.valueOf(action));
  }

  /**
   * Ignores the instance field and names whichever constant is passed in; a null argument throws
   * NullPointerException.
   */
  public String getActionString(Constants.Action action) {
    return action.name();
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  private String deviceID;

  public String getMessageId() {
    return messageId;
  }

  /**
   * Also rebuilds BMessageId from the new id, so the id must not be null.
   */
  public void setMessageId(String messageId) {
    this.messageId = messageId;
    setBMessageId();
  }

  /**
   * Assigns a random UUID string of 36 characters and refreshes the byte form to match.
   */
  public void generateMessageId() {
    messageId = UUID.randomUUID().toString();
    setBMessageId();
  }
  /**
   * Encodes with the platform default charset, not charsetName.
   */
  public void setBMessageId() {
    this.setBMessageId(messageId.getBytes());
  }
  /**
   * Wraps the array without copying and marks position 0.
   */
  public void setBMessageId(byte[] bytes) {
    synchronized(compileLock)
    {
      BMessageId = ByteBuffer.wrap(bytes);
      BMessageId.mark();
    }
  }
  /**
   * Copies only the bytes between position and limit out of the backing array. A buffer that wraps
   * part of a larger frame therefore yields just its own slice. Returns null when no id has been
   * set.
   */
  public byte[] getBMessageId() {
    synchronized(compileLock)
    {
      if(BMessageId == null) return null;
      byte[] bytes = new byte[BMessageId.remaining()];
      System.arraycopy(BMessageId.array(), BMessageId.position(), bytes, 0, bytes.length);
      return bytes;
    }
  }

  /**
   * parseSNDR, setMessageId and generateMessageId keep BMessageId in step with this string.
   */
  private String messageId;

  private String topicType;
  private String topicId;

  /**
   * String form of the fields. With debug off, parse, parseSNDR and parseSNDG leave it empty, and
   * only byteFields holds the content.
   */
  private List<String> fields;

  /**
   * The byte forms wrap slices of a parsed frame or of encoded strings. parse and compile mark
   * each one at its start.
   */
  private ByteBuffer BMessageId;

  private ByteBuffer BTopicType;
  private ByteBuffer BTopicId;

  /**
   * One buffer per field. It stays null until a parse method, compile or setByteFields creates it,
   * and the writers and size methods assume it is non-null.
   */
  private List<ByteBuffer> byteFields;

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public Servant getProviderServant() {
    return providerServant;
  }

  public void setProviderServant(Servant providerServant) {
    this.providerServant = providerServant;
  }

  public MiPlatformPublisherServant2 getServant() {
    return servant;
  }

  public void setServant(MiPlatformPublisherServant2 servant) {
    this.servant = servant;
  }

  /**
   * Starts with the default charset and an empty, mutable field list; every buffer stays null
   * until a parse method or compile runs.
   */
  public XPMessageData() {
    charsetName = Constants.DEFAULT_CHARSET_NAME;
    fields = new ArrayList<String>();
  }

  public String getCharsetName() {
    return charsetName;
  }

  /**
   * Silently ignored once the message is compiled or duplicated, so the charset stays the one the
   * current buffers were encoded with.
   */
  public void setCharsetName(String charsetName) {
    synchronized(compileLock)
    {
      if(duplicated) return;
      if(compiled) return;

      this.charsetName = charsetName;
    }
  }

  /**
   * Follows the same freeze rule as setCharsetName, which keeps the strings matched to BTopicType
   * and BTopicId after compile or duplicate.
   */
  public void setTopic(String topicType, String topicId) {
    synchronized(compileLock)
    {
      if(duplicated) return;
      if(compiled) return;

      this.topicType = topicType;
      this.topicId = topicId;
    }
  }

  public String getTopicType() {
    return topicType;
  }

  public void setTopicType(String topicType) {
    synchronized(compileLock)
    {
      if(duplicated) return;
      if(compiled) return;

      this.topicType = topicType;
    }
  }

  public String getTopicId() {
    return topicId;
  }

  public void setTopicId(String topicId) {
    synchronized(compileLock)
    {
      if(duplicated) return;
      if(compiled) return;

      this.topicId = topicId;
    }
  }

  public List<String> getMessages() {
    return fields;
  }

  /**
   * When the list is empty but buffers exist, this first fills the list by decoding each buffer
   * with the platform default charset, then returns it. getMessages returns the list without this
   * step.
   */
  public List<String> getFields() {
    if((fields == null || fields.size() < 1) && byteFields != null) {
      for(ByteBuffer bb : byteFields) {
        addField(new String(bb.array(), bb.position(), bb.remaining()));
      }
    }
    return fields;
  }

  /**
   * Field edits are not re-encoded automatically. Call update or compile afterwards so that
   * byteFields, which the topic-and-field writers use, follows the change.
   */
  public void addMessage(String message) {
    synchronized(compileLock)
    {
      fields.add(message);
    }
  }

  public void addField(String field) {
    synchronized(compileLock)
    {
      fields.add(field);
    }
  }

  public void addMessage(int index, String message) {
    synchronized(compileLock)
    {
      fields.add(index, message);
    }
  }

  public void addField(int index, String field) {
    synchronized(compileLock)
    {
      fields.add(index, field);
    }
  }

  /**
   * An out-of-range index throws IndexOutOfBoundsException, as List.set does.
   */
  public void updateMessage(int index, String message) {
    synchronized(compileLock)
    {
      fields.set(index, message);
    }
  }

  public void updateField(int index, String field) {
    synchronized(compileLock)
    {
      fields.set(index, field);
    }
  }

  public void removeMessage(int index) {
    synchronized(compileLock)
    {
      fields.remove(index);
    }
  }

  public void removeField(int index) {
    synchronized(compileLock)
    {
      fields.remove(index);
    }
  }

  /**
   * Stores the caller's list itself, so later changes to that list reach this message.
   */
  public void setFields(List<String> fields) {
    synchronized(compileLock)
    {
      this.fields = fields;
    }
  }

  /**
   * Builds a copy that shares the encoded bytes. The plain strings are copied, and string fields
   * are copied only in debug mode or when this message is not yet compiled.
   */
  public XPMessageData duplicate() {
    XPMessageData duplication = new XPMessageData();
    synchronized(compileLock)
    {
      duplication.charsetName = this.charsetName;

      duplication.topicType = this.topicType;
      duplication.topicId = this.topicId;
      duplication.messageId = this.messageId;
      duplication.action = this.action;
      duplication.nodeID = this.nodeID;
      duplication.userId = this.userId;

      // A compiled message outside debug mode may hold no string fields after parsing, so its copy
      // gets none and relies on the shared buffers.
      if(isDebug() || !this.compiled) {
        for(String field : this.fields) {
          duplication.fields.add(field);
        }
      }

      // ByteBuffer.duplicate shares the bytes but gives independent position, limit and mark, so
      // reading from the copy does not move the original.
      if(BTopicType != null) {
        duplication.BTopicType = BTopicType.duplicate();
      }
      if(BTopicId != null) {
        duplication.BTopicId = BTopicId.duplicate();
      }
      if(byteFields != null) {
        duplication.byteFields = new ArrayList<ByteBuffer>();
        for(ByteBuffer bb : this.byteFields) {
          duplication.byteFields.add(bb.duplicate());
        }
      }
      if(BMessageId != null) {
        duplication.BMessageId = BMessageId.duplicate();
      }

      // An uncompiled copy encodes its own topic strings here. This works only because duplicated
      // is still false at this point; setting it afterwards freezes the copy's topic and charset
      // setters.
      duplication.compiled = this.compiled;
      if(!duplication.compiled) duplication.compileTopic();
      duplication.duplicated = true;
    }
    return duplication;
  }

  /**
   * Wraps the given array without copying and marks position 0.
   */
  public void setBTopicType(byte[] value) {
    synchronized(compileLock)
    {
      BTopicType = ByteBuffer.wrap(value);
      BTopicType.mark();
    }
  }
  /**
   * Returns a fresh copy of the remaining bytes, or null when no topic type buffer exists.
   */
  public byte[] getBytesBTopicType() {
    synchronized(compileLock)
    {
      if(BTopicType == null)
        return null;
      byte[] bytes = new byte[BTopicType.remaining()];
      System.arraycopy(BTopicType.array(), BTopicType.position(), bytes, 0, bytes.length);
      return bytes;
    }
  }

  public void setBTopicId(byte[] value) {
    synchronized(compileLock)
    {
      BTopicId = ByteBuffer.wrap(value);
      BTopicId.mark();
    }
  }
  public byte[] getBTopicId() {
    synchronized(compileLock)
    {
      if(BTopicId == null)
        return null;
      byte[] bytes = new byte[BTopicId.remaining()];
      System.arraycopy(BTopicId.array(), BTopicId.position(), bytes, 0, bytes.length);
      return bytes;
    }
  }

  /**
   * Appends to any existing buffers instead of replacing them; each array is wrapped, not copied.
   */
  public void setByteFields(List<byte[]> value) {
    synchronized(compileLock)
    {
      if(byteFields == null){
        byteFields = new ArrayList<ByteBuffer>();
      }
      for(byte[] bytes : value) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        bb.mark();
        byteFields.add(bb);
      }
    }
  }

  /**
   * Appends a copy of each field's remaining bytes to the given list and returns that same list.
   * The list is returned unchanged when no buffers exist.
   */
  public List<byte[]> getByteFields(List<byte[]> bytesList) {
    synchronized(compileLock)
    {
      if(byteFields == null)
        return bytesList;
      for(ByteBuffer bb : byteFields) {
        byte[] bytes = new byte[bb.remaining()];
        System.arraycopy(bb.array(), bb.position(), bytes, 0, bytes.length);
        bytesList.add(bytes);
      }
      return bytesList;
    }
  }

  public List<byte[]> getByteFields() {
    return getByteFields(new ArrayList<byte[]>());
  }

  /**
   * These expose the live buffers without copying, so a relative read on them moves the position
   * that the writers rely on.
   */
  protected ByteBuffer getCompiledTopicType() {
    return BTopicType;
  }
  protected ByteBuffer getCompiledTopicId() {
    return BTopicId;
  }
  protected List<ByteBuffer> getCompiledMessages() {
    return byteFields;
  }

  boolean isCompiled() {
    return compiled;
  }

  boolean isDuplicated() {
    return duplicated;
  }

  /**
   * Encodes topicType and topicId with charsetName into fresh marked buffers. It does nothing on a
   * duplicated or compiled message. A null string, or a charset failure that is printed, leaves
   * that buffer as it was.
   */
  void compileTopic() {
    if(duplicated) return;
    if(compiled) return;

    if(topicType != null) {
      try {
        BTopicType = ByteBuffer.wrap(topicType.getBytes(charsetName));
        BTopicType.mark();
      } catch(UnsupportedEncodingException ex) {
        ex.printStackTrace();
      }
    }
    if(topicId != null) {
      try {
        BTopicId = ByteBuffer.wrap(topicId.getBytes(charsetName));
        BTopicId.mark();
      } catch(UnsupportedEncodingException ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Clears and rebuilds byteFields from fields so the buffers mirror the list. A field whose
   * encoding fails is printed and skipped, which shifts every later index down by one.
   */
  void compileField() {
    if(fields != null) {
      if(byteFields == null) byteFields = new ArrayList<ByteBuffer>();
      else byteFields.clear();
      for(String field : fields) {
        try {
          ByteBuffer bb = ByteBuffer.wrap(field.getBytes(charsetName));
          bb.mark();
          byteFields.add(bb);
        } catch(UnsupportedEncodingException ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Encodes both the topic and the fields, then sets compiled, which freezes the charset and topic
   * setters from then on.
   */
  public void compile() {
    synchronized(compileLock)
    {
      compileTopic();
      compileField();
      compiled = true;
    }
  }
  /**
   * Re-encodes only the fields and leaves compiled as it is, so field edits made after compile
   * reach byteFields.
   */
  public void update() {
    synchronized(compileLock)
    {
      compileField();
    }
  }

  /**
   * Rebuilds the strings from the buffers using charsetName; a null buffer leaves its string
   * alone.
   */
  void decompileTopic() {
    try {
      if(BTopicType != null)
        topicType = new String(BTopicType.array(), BTopicType.position(), BTopicType.remaining(), charsetName);
      if(BTopicId != null)
        topicId = new String(BTopicId.array(), BTopicId.position(), BTopicId.remaining(), charsetName);
    } catch(UnsupportedEncodingException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Replaces the list with the decoded buffers; with no buffers, the list is kept as it is.
   */
  void decompileField() {
    if(byteFields == null) {
    } else {
      fields.clear();
      for(ByteBuffer bb : byteFields) {
        try {
          fields.add(new String(bb.array(), bb.position(), bb.remaining(), charsetName));
        } catch(UnsupportedEncodingException ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Runs only on a compiled message, that is, after compile or a parse method.
   */
  public void decompile() {
    synchronized(compileLock)
    {
      if(isCompiled() == false)
        return;

      decompileTopic();
      decompileField();
    }
  }

  /**
   * Rewinds the topic and field buffers to their marks, which parse and compile set at each slice
   * start, so content moved past by a write can be emitted again. BMessageId is not rewound.
   */
  public void reset() {
    synchronized(compileLock)
    {
      if(BTopicType != null) BTopicType.reset();
      if(BTopicId != null) BTopicId.reset();
      if(byteFields != null) {
        for(ByteBuffer bb : byteFields) {
          if(bb != null) bb.reset();
        }
      }
    }
  }

  // 다음 제어 바이트(18, 17, -1)의 위치를 찾는다. 없으면 -1
  int nextControlIndex(byte[] bytes, int offset) {
    int columnIndex = -1;
    // Scans forward from offset, inclusive; an offset at or past the end returns -1.
    for(int i = offset; i < bytes.length; i++) {
      if(bytes[i] == 18 || bytes[i] == 17 || bytes[i] == -1) {
        columnIndex = i;
        break;
      }
    }
    return columnIndex;
  }

  /**
   * Stores both forms without checking the freeze flags. The wrapped slice shares the caller's
   * array and is not marked.
   */
  void setTopicType(String topicType, byte[] bytes, int offset, int length) {
    synchronized(compileLock)
    {
      this.topicType = topicType;
      this.BTopicType = ByteBuffer.wrap(bytes, offset, length);
    }
  }

  /**
   * Keeps the given buffer itself, so this message and the caller share its position.
   */
  void setTopicType(String topicType, ByteBuffer BTopicType) {
    synchronized(compileLock)
    {
      this.topicType = topicType;
      this.BTopicType = BTopicType;
    }
  }

  void setTopicId(String topicId, byte[] bytes, int offset, int length) {
    synchronized(compileLock)
    {
      this.topicId = topicId;
      this.BTopicId = ByteBuffer.wrap(bytes, offset, length);
    }
  }

  void setTopicId(String topicId, ByteBuffer BTopicId) {
    synchronized(compileLock)
    {
      this.topicId = topicId;
      this.BTopicId = BTopicId;
    }
  }

  int parse(byte[] bytes) throws XPMessageFormatException {
    return parse(bytes, 0);
  }

  int parse(byte[] bytes, boolean topic, boolean object) throws XPMessageFormatException {
    return parse(bytes, 0, topic, object);
  }

  int parse(byte[] bytes, int offset) throws XPMessageFormatException {
    // Both flags default to true: the first segment becomes the topic type, the second the topic
    // id, and the rest become fields.
    return parse(bytes, offset, true, true);
  }

  //Pub/Sub
  // REQD
  int parseREQD(byte[] bytes, int offset, String deviceID) throws XPMessageFormatException, XPMessageEOFException {
    // Reads a topic type up to the first 17, then ids separated by 17 until an 18 or -1, and
    // stores them in topicTypeIdMap, so initTopicTypeIdMap must run first. For
    // "T",17,"a",17,"b",18 at offset 0 it sets type "T" and ids {"a","b"}, and returns 5, the
    // index of the terminator.
    int past = offset;
    int start = 0;
    synchronized(compileLock)
    {
      String topicType = null;
      Set<String> ids = new HashSet<String>();
      for(start = past; start < bytes.length; start = start + 1) {
        if(bytes[start] == 17) {
          int length = start - past;
          try {
            topicType = new String(bytes, past, length, charsetName);
            // Goes through the frozen setter, so on an already compiled or duplicated message this
            // type reaches only the map key.
            setTopicType(topicType);
          } catch(UnsupportedEncodingException ex) {
            ex.printStackTrace();
          }
          past = start;
          break;
        }
      }
      // Skips the 17 after the type. The ids collect in a set, so repeated ids collapse into one.
      past = past + 1;
      start = past;
      while(start < bytes.length) {
        if(bytes[start] == 17) {
          int length = start - past;
          try {
            ids.add(new String(bytes, past, length, charsetName));
          } catch(UnsupportedEncodingException ex) {
            ex.printStackTrace();
          }
          // Steps past the separator before the checks below run, so a terminator directly after a
          // 17 records an empty id.
          start = start + 1;
          past = start;
        }
        // Input that ends before any 18 or -1 raises XPMessageEOFException carrying the whole
        // frame as text.
        if(start == bytes.length) {
          throw new XPMessageEOFException("Bad Format - REQD : ["+new String(bytes)+"]");
        }
        if(bytes[start] == 18 || bytes[start] == -1) {
          int length = start - past;
          try {
            ids.add(new String(bytes, past, length, charsetName));
          } catch(UnsupportedEncodingException ex) {
            ex.printStackTrace();
          }
          past = start;
          break;
        }
        start = start + 1;
      }
      setTopicTypeIdMap(topicType, ids);
    }
    compiled = true;
    // The returned offset is the terminator's index, not the byte after it.
    return past;
  }

  // message
  int parseSNDR(byte[] bytes, int offset, String nodeID) throws XPMessageFormatException {
    // Splits message id, topic type and topic id on 17, then takes everything up to the next -1 as
    // one body field, so a 17 inside the body stays part of it. For "m",17,"T",17,"I",17,"xy",-1
    // it returns 8, the index of the -1.
    int past = offset;
    int start = 0;
    synchronized(compileLock)
    {
      this.nodeID = nodeID;
      for(start = past; start < bytes.length; start = start + 1) {
        if(bytes[start] == 17) {
          int length = start - past;
          try {
            messageId = new String(bytes, past, length, charsetName);
          } catch(UnsupportedEncodingException ex) {
            ex.printStackTrace();
          }
          // Wraps the slice without copying, so later changes to the caller's array show through
          // this buffer.
          BMessageId = ByteBuffer.wrap(bytes, past, length);
          BMessageId.mark();
          past = start;
          break;
        }
      }
      // Moves past the 17 just found.
      past = past + 1;
      for(start = past; start < bytes.length; start = start + 1) {
        if(bytes[start] == 17) {
          int length = start - past;
          try {
            topicType = new String(bytes, past, length, charsetName);
          } catch(UnsupportedEncodingException ex) {
            ex.printStackTrace();
          }
          BTopicType = ByteBuffer.wrap(bytes, past, length);
          BTopicType.mark();
          past = start;
          break;
        }
      }
      past = past + 1;
      for(start = past; start < bytes.length; start = start + 1) {
        if(bytes[start] == 17) {
          int length = start - past;
          try {
            topicId = new String(bytes, past, length, charsetName);
          } catch(UnsupportedEncodingException ex) {
            ex.printStackTrace();
          }
          BTopicId = ByteBuffer.wrap(bytes, past, length);
          BTopicId.mark();
          past = start;
          break;
        }
      }
      past = past + 1;
      for(start = past; start < bytes.length; start = start + 1) {
        if(bytes[start] == -1) {
          int length = start - past;
          // The string form is kept only in debug mode, while byteFields gets the slice in every
          // case.
          if(isDebug()) {
            try {
              fields.add(new String(bytes, past, length, charsetName));
            } catch(UnsupportedEncodingException ex) {
              ex.printStackTrace();
            }
          }
          ByteBuffer bb = ByteBuffer.wrap(bytes, past, length);
          bb.mark();
          if(byteFields == null) {
            byteFields = new ArrayList<ByteBuffer>();
          }
          byteFields.add(bb);
          past = start;
          break;
        }
      }
    }
    compiled = true;
    return past;
  }
  // SNDG
  int parseSNDG(byte[] bytes, int offset, String nodeID) throws XPMessageFormatException {
    // Works like parseSNDR without the leading message id: topic type, topic id, then one body up
    // to -1. For "T",17,"I",17,"b",-1 it returns 5.
    int past = offset;
    int start = 0;
    synchronized(compileLock)
    {
      this.nodeID = nodeID;
      for(start = past; start < bytes.length; start = start + 1) {
        if(bytes[start] == 17) {
          int length = start - past;
          try {
            topicType = new String(bytes, past, length, charsetName);
          } catch(UnsupportedEncodingException ex) {
            ex.printStackTrace();
          }
          BTopicType = ByteBuffer.wrap(bytes, past, length);
          BTopicType.mark();
          past = start;
          break;
        }
      }
      past = past + 1;
      for(start = past; start < bytes.length; start = start + 1) {
        if(bytes[start] == 17) {
          int length = start - past;
          try {
            topicId = new String(bytes, past, length, charsetName);
          } catch(UnsupportedEncodingException ex) {
            ex.printStackTrace();
          }
          BTopicId = ByteBuffer.wrap(bytes, past, length);
          BTopicId.mark();
          past = start;
          break;
        }
      }
      past = past + 1;
      for(start = past; start < bytes.length; start = start + 1) {
        if(bytes[start] == -1) {
          int length = start - past;
          if(isDebug()) {
            try {
              fields.add(new String(bytes, past, length, charsetName));
            } catch(UnsupportedEncodingException ex) {
              ex.printStackTrace();
            }
          }
          ByteBuffer bb = ByteBuffer.wrap(bytes, past, length);
          bb.mark();
          if(byteFields == null) {
            byteFields = new ArrayList<ByteBuffer>();
          }
          byteFields.add(bb);
          past = start;
          break;
        }
      }
    }
    compiled = true;
    return past;
  }
  // RGST
  int parseRGST(byte[] bytes, int offset, String nodeID) throws XPMessageFormatException {
    // After topic type and topic id, splits the rest on 17 into fields until -1, and keeps both
    // the string and byte forms whatever the debug flag says. For "T",17,"I",17,"a",17,"b",-1 the
    // fields are "a" and "b", and it returns 7.
    int past = offset;
    int start = 0;
    synchronized(compileLock)
    {
      this.nodeID = nodeID;
      for(start = past; start < bytes.length; start = start + 1) {
        if(bytes[start] == 17) {
          int length = start - past;
          try {
            topicType = new String(bytes, past, length, charsetName);
          } catch(UnsupportedEncodingException ex) {
            ex.printStackTrace();
          }
          BTopicType = ByteBuffer.wrap(bytes, past, length);
          BTopicType.mark();
          past = start;
          break;
        }
      }
      past = past + 1;
      for(start = past; start < bytes.length; start = start + 1) {
        if(bytes[start] == 17) {
          int length = start - past;
          try {
            topicId = new String(bytes, past, length, charsetName);
          } catch(UnsupportedEncodingException ex) {
            ex.printStackTrace();
          }
          BTopicId = ByteBuffer.wrap(bytes, past, length);
          BTopicId.mark();
          past = start;
          break;
        }
      }
      past = past + 1;
      for(start = past; start < bytes.length; start = start + 1) {
        if(bytes[start] == 17) {
          int length = start - past;
          try {
            fields.add(new String(bytes, past, length, charsetName));
          } catch(UnsupportedEncodingException ex) {
            ex.printStackTrace();
          }
          ByteBuffer bb = ByteBuffer.wrap(bytes, past, length);
          bb.mark();
          if(byteFields == null) {
            byteFields = new ArrayList<ByteBuffer>();
          }
          byteFields.add(bb);
          // Points past the separator so the next field starts after it; the loop keeps scanning
          // instead of breaking.
          past = start + 1;
        }
        if(bytes[start] == -1) {
          int length = start - past;
          try {
            fields.add(new String(bytes, past, length, charsetName));
          } catch(UnsupportedEncodingException ex) {
            ex.printStackTrace();
          }
          ByteBuffer bb = ByteBuffer.wrap(bytes, past, length);
          bb.mark();
          if(byteFields == null) {
            byteFields = new ArrayList<ByteBuffer>();
          }
          byteFields.add(bb);
          past = start;
          break;
        }
      }
    }
    compiled = true;
    return past;
  }
  // UNRG
  int parseUNRG(byte[] bytes, int offset, String nodeID) throws XPMessageFormatException {
    // Uses the same layout and field handling as parseRGST.
    int past = offset;
    int start = 0;
    synchronized(compileLock)
    {
      this.nodeID = nodeID;
      for(start = past; start < bytes.length; start = start + 1) {
        if(bytes[start] == 17) {
          int length = start - past;
          try {
            topicType = new String(bytes, past, length, charsetName);
          } catch(UnsupportedEncodingException ex) {
            ex.printStackTrace();
          }
          BTopicType = ByteBuffer.wrap(bytes, past, length);
          BTopicType.mark();
          past = start;
          break;
        }
      }
      past = past + 1;
      for(start = past; start < bytes.length; start = start + 1) {
        if(bytes[start] == 17) {
          int length = start - past;
          try {
            topicId = new String(bytes, past, length, charsetName);
          } catch(UnsupportedEncodingException ex) {
            ex.printStackTrace();
          }
          BTopicId = ByteBuffer.wrap(bytes, past, length);
          BTopicId.mark();
          past = start;
          break;
        }
      }
      past = past + 1;
      for(start = past; start < bytes.length; start = start + 1) {
        if(bytes[start] == 17) {
          int length = start - past;
          try {
            fields.add(new String(bytes, past, length, charsetName));
          } catch(UnsupportedEncodingException ex) {
            ex.printStackTrace();
          }
          ByteBuffer bb = ByteBuffer.wrap(bytes, past, length);
          bb.mark();
          if(byteFields == null) {
            byteFields = new ArrayList<ByteBuffer>();
          }
          byteFields.add(bb);
          past = start + 1;
        }
        if(bytes[start] == -1) {
          int length = start - past;
          try {
            fields.add(new String(bytes, past, length, charsetName));
          } catch(UnsupportedEncodingException ex) {
            ex.printStackTrace();
          }
          ByteBuffer bb = ByteBuffer.wrap(bytes, past, length);
          bb.mark();
          if(byteFields == null) {
            byteFields = new ArrayList<ByteBuffer>();
          }
          byteFields.add(bb);
          past = start;
          break;
        }
      }
    }
    compiled = true;
    return past;
  }

  int parse(byte[] bytes, int offset, boolean topic, boolean object) throws XPMessageFormatException {
    // Walks the frame one segment at a time with nextControlIndex. Each control byte ends a
    // segment, and an 18 or -1 also ends the frame. With both flags true, "A",17,"B",17,"x",18
    // gives type "A", id "B" and one field "x", and returns 5, the index of the 18.
    int past = offset;
    synchronized(compileLock)
    {
      boolean topicDone = false;
      boolean objectDone = false;

      // The next segment starts one byte after the previous control byte.
      for(int start = offset; start < bytes.length; start = past + 1) {
        int end = nextControlIndex(bytes, start);
        // Stops when no control byte remains, and also when the control byte sits at index 0.
        if(end <= 0) break;
        past = end;

        boolean lastArgument = false;

        if(bytes[end] == 18 || bytes[end] == -1) {
          lastArgument = true;
        }

        int length = end - start;

        // Any single segment longer than 999999 bytes is rejected.
        if(length > 999999)
          throw new XPMessageFormatException("maximum message size exceeded");

        String data = null;
        // Plain fields are decoded only in debug mode; the topic and id are always decoded because
        // they need strings.
        if(isDebug() || (topic && topicDone == false) || (object && objectDone == false)) {
          try {
            data = new String(bytes, start, length, charsetName);
          } catch(UnsupportedEncodingException ex) {
            ex.printStackTrace();
          }
        }
        // Wraps the slice without copying and marks its start for reset.
        ByteBuffer BData = ByteBuffer.wrap(bytes, start, length);
        BData.mark();
        // The first segment becomes the topic type only when topic is true; otherwise it falls
        // through to the topic id or the fields.
        if(topic && topicDone == false) {
          topicType = data;
          BTopicType = BData;
          topicDone = true;
        } else if(object && objectDone == false) {
          topicId = data;
          BTopicId = BData;
          objectDone = true;
        } else {
          // Fields get a string only in debug mode, but they always get a buffer.
          if(isDebug()) fields.add(data);
          if(byteFields == null) {
            byteFields = new ArrayList<ByteBuffer>();
          }
          byteFields.add(BData);
        }
        if(lastArgument) break;
      }
    }
    compiled = true;
    return past;
  }

  public int getPushSize(boolean topic, boolean object) {
    // Counts one byte after every segment, the last field included: type 3, id 2 and fields of 4
    // and 5 bytes give 3+1+2+1+4+1+5+1 = 18. Reads without the lock, needs all three buffer fields
    // non-null, and ignores the flags.
    int size = 0;
    size = size + BTopicType.remaining() + 1;
    size = size + BTopicId.remaining() + 1;
    for(int i = 0; i < byteFields.size(); i++) {
      ByteBuffer bb = byteFields.get(i);
      size = size + (bb.limit() - bb.position()) + 1;
    }
    return size;
  }
  public int getReliSize(boolean topic, boolean object) {
    // Counts the same as getPushSize plus the message id's character count and one byte; a
    // 36-character UUID adds 37.
    int size = 0;
    size = size +
        getMessageId().length() + 1+
        BTopicType.remaining() + 1+
        BTopicId.remaining() + 1;
    for(int i = 0; i < byteFields.size(); i++) {
      ByteBuffer bb = byteFields.get(i);
      size = size + (bb.limit() - bb.position()) + 1;
    }
    return size;
  }
  public int getRectSize(boolean topic, boolean object) {
    // Counts characters rather than encoded bytes, plus one per field. The REQD, RGST, ADUI and
    // UNUI variants below use the same formula.
    int size = 0;
    for(int i = 0; i < fields.size(); i++) {
      size = size + fields.get(i).length() + 1;
    }
    return size;
  }
  public int getReqdSize(boolean topic, boolean object) {
    int size = 0;
    for(int i = 0; i < fields.size(); i++) {
      size = size + fields.get(i).length() + 1;
    }
    return size;
  }
  public int getRGSTSize(boolean topic, boolean object) {
    int size = 0;
    for(int i = 0; i < fields.size(); i++) {
      size = size + fields.get(i).length() + 1;
    }
    return size;
  }
  public int getADUISize(boolean topic, boolean object) {
    int size = 0;
    for(int i = 0; i < fields.size(); i++) {
      size = size + fields.get(i).length() + 1;
    }
    return size;
  }
  public int getUNUISize(boolean topic, boolean object) {
    int size = 0;
    for(int i = 0; i < fields.size(); i++) {
      size = size + fields.get(i).length() + 1;
    }
    return size;
  }
  public int getMSGCSize(boolean topic, boolean object) {
    // Uses only fields 2, 3 and 4, so the list needs at least five entries.
    int size = 0;
    size = size + fields.get(2).length() + 1;
    size = size + fields.get(3).length() + 1;
    size = size + fields.get(4).length() + 1;
    return size;
  }
  public int getSndgSize(boolean topic, boolean object) {
    // Same count as getPushSize.
    int size = 0;
    size = size + BTopicType.remaining() + 1;
    size = size + BTopicId.remaining() + 1;
    for(int i = 0; i < byteFields.size(); i++) {
      ByteBuffer bb = byteFields.get(i);
      size = size + (bb.limit() - bb.position()) + 1;
    }
    return size;
  }
  public int getSndrSize(boolean topic, boolean object) {
    // Same count as getReliSize.
    int size = 0;
    size = size +
        getMessageId().length() + 1+
        BTopicType.remaining() + 1+
        BTopicId.remaining() + 1;
    for(int i = 0; i < byteFields.size(); i++) {
      ByteBuffer bb = byteFields.get(i);
      size = size + (bb.limit() - bb.position()) + 1;
    }
    return size;
  }

  public int getSize(boolean topic, boolean object) {

    // Counts separators only between items that are present, never a trailing one: type 3, id 2
    // and fields of 4 and 5 bytes with both flags give 3+1+2+1+4+1+5 = 17. This matches what
    // writeTo and link emit for the same flags.
    int size = 0;
    synchronized(compileLock)
    {
      if(topic) {
        // limit minus position equals remaining, so a buffer whose position has already advanced
        // counts short until it is reset.
        size += BTopicType.limit() - BTopicType.position();
        if(object || byteFields.size() > 0) {
          size += 1;
        }
      }
      if(object) {
        size += BTopicId.limit() - BTopicId.position();
        if(byteFields.size() > 0) {
          size += 1;
        }
      }
      for(int i = 0; i < byteFields.size(); i++) {
        ByteBuffer bb = byteFields.get(i);
        size += bb.limit() - bb.position();
        if(i < byteFields.size() - 1) {
          size += 1;
        }
      }
    }
    return size;
  }

  long timeout(long timeout, long past) {
    // Remaining budget in milliseconds, or -1 once it is spent. A 500 ms timeout started 200 ms
    // ago gives 300; at 500 ms or later it gives -1.
    long tv = timeout - (System.currentTimeMillis() - past);
    if(tv <= 0) return -1;
    return tv;
  }

  int writeTo(Selector sel, SocketChannel s, long timeout, boolean topic, boolean object) throws IOException {
    // Writes the type, id and fields with separators to the channel through XPUtils.write,
    // recomputing the remaining time before each piece. If the budget runs out it returns 0, even
    // when some bytes have already gone out; otherwise it returns the sum of the write results.
    int size = 0;
    long st = System.currentTimeMillis();
    long tv = 0L;
    synchronized(compileLock)
    {
      if(topic) {
        tv = timeout(timeout, st);
        if(tv < 0) return 0;
        // Passes the stored buffer itself rather than a duplicate, so any position change the
        // write makes stays on it until reset.
        size += XPUtils.write(sel, s, BTopicType, tv);
        if(object || byteFields.size() > 0) {
          tv = timeout(timeout, st);
          if(tv < 0) return 0;
          size += XPUtils.write(sel, s, ByteBuffer.wrap(Constants.COLUMN_SEPARATOR_ARRAY), tv);
        }
      }
      if(object) {
        tv = timeout(timeout, st);
        if(tv < 0) return 0;
        size += XPUtils.write(sel, s, BTopicId, tv);
        if(byteFields.size() > 0) {
          tv = timeout(timeout, st);
          if(tv < 0) return 0;
          size += XPUtils.write(sel, s, ByteBuffer.wrap(Constants.COLUMN_SEPARATOR_ARRAY), tv);
        }
      }
      for(int i = 0; i < byteFields.size(); i++) {
        ByteBuffer bb = byteFields.get(i);
        tv = timeout(timeout, st);
        if(tv < 0) return 0;
        size += XPUtils.write(sel, s, bb, tv);
        if(i < byteFields.size() - 1) {
          tv = timeout(timeout, st);
          if(tv < 0) return 0;
          size += XPUtils.write(sel, s, ByteBuffer.wrap(Constants.COLUMN_SEPARATOR_ARRAY), tv);
        }
      }
    }
    return size;
  }

  // message
  public int writeSndgTo(ByteBuffer bb) {
    // Duplicates leave the stored positions unchanged, so the message can be written again. No
    // lock is taken, the target must have room or put throws BufferOverflowException, and the
    // result is always 0.
    bb.put(BTopicType.duplicate());
    bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
    bb.put(BTopicId.duplicate());
    bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
    for(int i = 0; i < byteFields.size(); i++) {
      bb.put(byteFields.get(i).duplicate());
      if(i < byteFields.size() - 1) {
        bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
      }
    }
    return 0;
  }
  // message
  public int writeSndrTo(ByteBuffer bb) {
    // The id bytes use the platform default charset.
    bb.put(getMessageId().getBytes());
    bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
    bb.put(BTopicType.duplicate());
    bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
    bb.put(BTopicId.duplicate());
    bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
    for(int i = 0; i < byteFields.size(); i++) {
      bb.put(byteFields.get(i).duplicate());
      if(i < byteFields.size() - 1) {
        bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
      }
    }
    return 0;
  }
  // push
  public int writePushToByte(byte[] bytes, int targetPosition) {
    // Copies into the given array at targetPosition, with a literal 17 between segments and none
    // after the last field; duplicate().get leaves the stored buffers unmoved. The array needs
    // room for the whole frame or get throws, and the end position is not returned.
    BTopicType.duplicate().get(bytes, targetPosition, BTopicType.remaining());
    targetPosition += BTopicType.remaining();
    bytes[targetPosition] = 17;
    targetPosition += 1;
    BTopicId.duplicate().get(bytes, targetPosition, BTopicId.remaining());
    targetPosition += BTopicId.remaining();
    bytes[targetPosition] = 17;
    targetPosition += 1;
    for(int i = 0; i < byteFields.size(); i++) {
      byteFields.get(i).duplicate().get(bytes, targetPosition, byteFields.get(i).remaining());
      targetPosition += byteFields.get(i).remaining();
      if(i < byteFields.size() - 1) {
        bytes[targetPosition] = 17;
        targetPosition += 1;
      }
    }
    return 0;
  }

  // push
  public int writePushTo(ByteBuffer bb) {
    // Produces the same frame layout as writeSndgTo.
    bb.put(BTopicType.duplicate());
    bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
    bb.put(BTopicId.duplicate());
    bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
    for(int i = 0; i < byteFields.size(); i++) {
      bb.put(byteFields.get(i).duplicate());
      if(i < byteFields.size() - 1) {
        bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
      }
    }
    return 0;
  }
  public int writeReliToByte(byte[] bytes, int targetPosition) {
    // Works like writePushToByte with the message id and a 17 written first. The id's
    // default-charset bytes are copied for as many bytes as the id has characters.
    System.arraycopy(getMessageId().getBytes(), 0, bytes, targetPosition, getMessageId().length());
    targetPosition += getMessageId().length();
    bytes[targetPosition] = 17;
    targetPosition += 1;
    BTopicType.duplicate().get(bytes, targetPosition, BTopicType.remaining());
    targetPosition += BTopicType.remaining();
    bytes[targetPosition] = 17;
    targetPosition += 1;
    BTopicId.duplicate().get(bytes, targetPosition, BTopicId.remaining());
    targetPosition += BTopicId.remaining();
    bytes[targetPosition] = 17;
    targetPosition += 1;
    for(int i = 0; i < byteFields.size(); i++) {
      byteFields.get(i).duplicate().get(bytes, targetPosition, byteFields.get(i).remaining());
      targetPosition += byteFields.get(i).remaining();
      if(i < byteFields.size() - 1) {
        bytes[targetPosition] = 17;
        targetPosition += 1;
      }
    }
    return 0;
  }
  // recovery
  public int writeReliTo(ByteBuffer bb) {
    // Produces the same frame layout as writeSndrTo.
    bb.put(getMessageId().getBytes());
    bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
    bb.put(BTopicType.duplicate());
    bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
    bb.put(BTopicId.duplicate());
    bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
    for(int i = 0; i < byteFields.size(); i++) {
      bb.put(byteFields.get(i).duplicate());
      if(i < byteFields.size() - 1) {
        bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
      }
    }
    return 0;
  }
  // rect
  public int writeRectTo(ByteBuffer bb) {
    // Writes the string fields, not byteFields, each in the platform default charset and joined by
    // separators. The ACKN, REQD, RGST, UNRG, ADUI and UNUI writers below do exactly the same.
    for(int i = 0; i < fields.size(); i++) {
      bb.put(fields.get(i).getBytes());
      if(i < fields.size() - 1) {
        bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
      }
    }
    return 0;
  }
  // ackn
  public int writeAcknTo(ByteBuffer bb) {
    for(int i = 0; i < fields.size(); i++) {
      bb.put(fields.get(i).getBytes());
      if(i < fields.size() - 1) {
        bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
      }
    }
    return 0;
  }
  // reqd
  public int writeReqdTo(ByteBuffer bb) {
    for(int i = 0; i < fields.size(); i++) {
      bb.put(fields.get(i).getBytes());
      if(i < fields.size() - 1) {
        bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
      }
    }
    return 0;
  }
  // RGST
  public int writeRGSTTo(ByteBuffer bb) {
    for(int i = 0; i < fields.size(); i++) {
      bb.put(fields.get(i).getBytes());
      if(i < fields.size() - 1) {
        bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
      }
    }
    return 0;
  }
  // UNRG
  public int writeUNRGTo(ByteBuffer bb) {
    for(int i = 0; i < fields.size(); i++) {
      bb.put(fields.get(i).getBytes());
      if(i < fields.size() - 1) {
        bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
      }
    }
    return 0;
  }
  // ADUI
  public int writeADUITo(ByteBuffer bb) {
    for(int i = 0; i < fields.size(); i++) {
      bb.put(fields.get(i).getBytes());
      if(i < fields.size() - 1) {
        bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
      }
    }
    return 0;
  }
  // UNUI
  public int writeUNUITo(ByteBuffer bb) {
    for(int i = 0; i < fields.size(); i++) {
      bb.put(fields.get(i).getBytes());
      if(i < fields.size() - 1) {
        bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
      }
    }
    return 0;
  }

  public int writeToSingle(ByteBuffer bb, boolean topic, boolean object) {
    // Works like writeTo but writes no separator after the topic type; when object is set, the id
    // and its separator follow as usual. The returned size counts only what was actually written.
    int size = 0;
    synchronized(compileLock)
    {
      if(topic) {
        size += BTopicType.remaining();
        bb.put(BTopicType.duplicate());
        if(!object && byteFields.size() > 0) {
        }
      }
      if(object) {
        size += BTopicId.remaining();
        bb.put(BTopicId.duplicate());
        if(byteFields.size() > 0) {
          size += 1;
          bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
        }
      }
      for(int i = 0; i < byteFields.size(); i++) {
        size += byteFields.get(i).remaining();
        bb.put(byteFields.get(i).duplicate());
        if(i < byteFields.size() - 1) {
          size += 1;
          bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
        }
      }
    }
    return size;
  }

  public int writeTo(ByteBuffer bb, boolean topic, boolean object) {
    // Emits the layout that getSize counts and returns the same number when the buffer has room;
    // the duplicates leave the stored positions alone.
    int size = 0;
    synchronized(compileLock)
    {
      if(topic) {
        size += BTopicType.remaining();
        bb.put(BTopicType.duplicate());
        if(object || byteFields.size() > 0) {
          size += 1;
          bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
        }
      }
      if(object) {
        size += BTopicId.remaining();
        bb.put(BTopicId.duplicate());
        if(byteFields.size() > 0) {
          size += 1;
          bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
        }
      }
      for(int i = 0; i < byteFields.size(); i++) {
        size += byteFields.get(i).remaining();
        bb.put(byteFields.get(i).duplicate());
        if(i < byteFields.size() - 1) {
          size += 1;
          bb.put(Constants.COLUMN_SEPARATOR_ARRAY);
        }
      }
    }
    return size;
  }

  ByteBuffer[] link(ByteBuffer[] bbArray, boolean topic, boolean object) {
    // Starts filling at slot 0.
    return link(bbArray, 0, topic, object);
  }

  ByteBuffer[] link(ByteBuffer[] bbArray, int offset, boolean topic, boolean object) {
    // Fills bbArray from offset with duplicates and fresh separator buffers in getSize's order,
    // ready for a gathering write. Topic, id and two fields need seven slots: T, sep, I, sep, f0,
    // sep, f1. Slots past the last one written are left unchanged, and the same array is returned.
    int pos = offset;
    synchronized(compileLock)
    {
      if(topic) {
        bbArray[pos] = BTopicType.duplicate();
        pos++;
        if(object || byteFields.size() > 0) {
          ByteBuffer columnBBuffer = ByteBuffer.wrap(Constants.COLUMN_SEPARATOR_ARRAY);
          bbArray[pos] = columnBBuffer;
          pos++;
        }
      }
      if(object) {
        bbArray[pos] = BTopicId.duplicate();
        pos++;
        if(byteFields.size() > 0) {
          ByteBuffer columnBBuffer = ByteBuffer.wrap(Constants.COLUMN_SEPARATOR_ARRAY);
          bbArray[pos] = columnBBuffer;
          pos++;
        }
      }
      for(int i = 0; i < byteFields.size(); i++) {
        bbArray[pos] = byteFields.get(i).duplicate();
        pos++;
        if(i < byteFields.size() - 1) {
          ByteBuffer columnBBuffer = ByteBuffer.wrap(Constants.COLUMN_SEPARATOR_ARRAY);
          bbArray[pos] = columnBBuffer;
          pos++;
        }
      }
    }
    return bbArray;
  }

  public List<ByteBuffer> link(List<ByteBuffer> bList, boolean topic, boolean object) {
    // Appends the same sequence as the array form to the given list and returns that list.
    synchronized(compileLock)
    {
      if(topic) {
        bList.add(BTopicType.duplicate());
        if(object || byteFields.size() > 0) {
          ByteBuffer columnBBuffer = ByteBuffer.wrap(Constants.COLUMN_SEPARATOR_ARRAY);
          bList.add(columnBBuffer);
        }
      }
      if(object) {
        bList.add(BTopicId.duplicate());
        if(byteFields.size() > 0) {
          ByteBuffer columnBBuffer = ByteBuffer.wrap(Constants.COLUMN_SEPARATOR_ARRAY);
          bList.add(columnBBuffer);
        }
      }
      for(int i = 0; i < byteFields.size(); i++) {
        bList.add(byteFields.get(i).duplicate());
        if(i < byteFields.size() - 1) {
          ByteBuffer columnBBuffer = ByteBuffer.wrap(Constants.COLUMN_SEPARATOR_ARRAY);
          bList.add(columnBBuffer);
        }
      }
    }
    return bList;
  }

  void print(PrintStream out) {
    // Prints the string forms only, so with debug off a message filled by parse shows no fields.
    if(messageId != null) out.println("MessageId = \"" + messageId + "\"");
    out.println("message topic = \"" + topicType + "\", \"" + topicId + "\"");
    for(int i = 0; i < fields.size(); i++) {
      out.println("message[" + i + "] = \"" + fields.get(i) + "\"");
    }
  }

  public String print(String strTag) {
    // Decodes the byte fields with the platform default charset, quotes each one and joins them
    // with commas. action must be set, because getActionString dereferences it.
    StringBuffer sb = new StringBuffer();

    List<byte[]> message = getByteFields();
    int messageLength = message.size();
    for(int i = 0; i < messageLength; i++) {
      sb.append("'");
      sb.append(new String(message.get(i)));
      sb.append("'");
      if(i != messageLength-1) sb.append(",");
    }
    return "["+strTag+"] action:" + getActionString(action) + "\ttopicTyp:" + topicType
            +"\ttopicId:" + topicId+"\tmessageId:"+messageId
            +"\tnodeID:" + nodeID + "\tUserId:" + userId
            +"\tmessage:" + sb.toString();
  }


  public static boolean isDebug() {
    return debug.get();
  }

  public static void setDebug(boolean h) {
    debug.set(h);
  }

  public long getRecvTimeMilisec() {
    // A value below 1 counts as unset and is parsed from the string form; a ParseException is
    // printed and the stored value is returned unchanged.
    if(recvTimeMilisec < 1L) {
      try {
        recvTimeMilisec = DateTimeUtil.parseLong(getStrRecvTimeMilisec());
      } catch(ParseException e) {
        e.printStackTrace();
      }
    }
    return recvTimeMilisec;
  }

  public void setRecvTimeMilisec(long recvTimeMilisec) {
    // Keeps the numeric and string forms in step.
    this.recvTimeMilisec = recvTimeMilisec;
    this.strRecvTimeMilisec = DateTimeUtil.formatString(recvTimeMilisec);
  }

  public String getStrRecvTimeMilisec() {
    // Formats the numeric time on first use when no string has been set.
    if(strRecvTimeMilisec == null) {
      strRecvTimeMilisec = DateTimeUtil.formatString(recvTimeMilisec);
    }

    return strRecvTimeMilisec;
  }

  public void setStrRecvTimeMilisec(String strRecvTimeMilisec) {
    // Parses the string into the numeric form. On a ParseException the string is kept and the
    // number keeps its old value.
    this.strRecvTimeMilisec = strRecvTimeMilisec;
    try {
      this.recvTimeMilisec = DateTimeUtil.parseLong(strRecvTimeMilisec);
    } catch(ParseException e) {
      e.printStackTrace();
    }
  }

  public long getExpirationDate() {
    return expirationDate;
  }

  public void setExpirationDate(long expirationDate) {
    this.expirationDate = expirationDate;
  }

  public long getRecoverFailCount() {
    return recoverFailCount;
  }

  public void setRecoverFailCount(long recoverFailCount) {
    this.recoverFailCount = recoverFailCount;
  }
}
