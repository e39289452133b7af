package com.valneto.lite.lab;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.net.URI;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

final class PairingQr {
  static String read(byte[] luminance,int width,int height)throws ReaderException{
    Map<DecodeHintType,Object> hints=new EnumMap<>(DecodeHintType.class);
    hints.put(DecodeHintType.POSSIBLE_FORMATS,Collections.singletonList(BarcodeFormat.QR_CODE));
    hints.put(DecodeHintType.TRY_HARDER,Boolean.TRUE);
    PlanarYUVLuminanceSource source=new PlanarYUVLuminanceSource(luminance,width,height,0,0,width,height,false);
    return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),hints).getText();
  }

  static boolean invitation(String value){
    if(value==null||value.length()>2000)return false;
    if(value.startsWith("valneto-lite://vincular?"))return true;
    try{
      URI u=new URI(value);
      return "https".equalsIgnoreCase(u.getScheme())&&
        "panel.pos-maker.example".equalsIgnoreCase(u.getHost())&&
        u.getRawUserInfo()==null&&(u.getPort()==-1||u.getPort()==443)&&
        "/lite/companion.html".equals(u.getRawPath())&&
        u.getRawFragment()!=null&&!u.getRawFragment().isEmpty();
    }catch(Exception ignored){return false;}
  }
}
