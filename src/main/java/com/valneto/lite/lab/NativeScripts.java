package com.valneto.lite.lab;

import org.json.JSONObject;

final class NativeScripts {
  static String lanRequest(String requestId,String request){
    return "if(window.onLiteLanRequest)window.onLiteLanRequest("+JSONObject.quote(requestId)+",JSON.parse("+JSONObject.quote(request)+"))";
  }

  static String event(String name,String detail){
    return "if(window.onLiteEvent)window.onLiteEvent("+JSONObject.quote(name)+",JSON.parse("+JSONObject.quote(detail)+"))";
  }
}
