/*
 * Pairs an identifier with the time it was created, in milliseconds from System.currentTimeMillis;
 * setTime can overwrite that time.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo;

public class SendMsgBean {
  
  private String NO;
  private long time;
  
  
  public SendMsgBean(String NO){
    this.NO = NO;
    this.time = System.currentTimeMillis();//current
  }
  
public String getNO() {
    return NO;
}
public void setNO(String nO) {
    NO = nO;
}
public long getTime() {
    return time;
}
public void setTime(long time) {
    this.time = time;
}
  
  
  

  

}
