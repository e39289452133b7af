package com.valneto.lite.lab;

import org.json.JSONObject;

final class NativeScripts {
  static String lanRequest(String requestId,String request){
    return "if(window.onLiteLanRequest)window.onLiteLanRequest("+JSONObject.quote(requestId)+",JSON.parse("+JSONObject.quote(request)+"))";
  }
}
