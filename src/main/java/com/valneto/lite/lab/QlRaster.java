package com.valneto.lite.lab;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class QlRaster {
  static byte[] page(byte[] bitRaster,int width,int height) throws IOException {
    if(width<271||width>1110||bitRaster.length!=width*90||(height!=0&&height!=29&&height!=100))throw new IOException("Medidas de etiqueta inválidas.");
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    out.write(new byte[400]);out.write(new byte[]{0x1B,0x40,0x1B,'i','a',1});
    byte media=(byte)(height==0?0x0A:0x0B),h=(byte)height,w=(byte)width,high=(byte)(width>>8);
    out.write(new byte[]{0x1B,'i','z',(byte)0xCE,media,(byte)0x3E,h,w,high,0,0,0,0});
    out.write(new byte[]{0x1B,'i','M',0x40,0x1B,'i','A',1,0x1B,'i','K',8,0x1B,'i','d',(byte)(height==0?0x23:0),0,'M',0});
    for(int y=0;y<width;y+=1){out.write(new byte[]{0x67,0x00,0x5A});out.write(bitRaster,y*90,90);}
    out.write(0x1A);return out.toByteArray();
  }
  static void status(byte[] r,int height) throws IOException {
    if(r.length!=32||(r[0]&255)!=0x80||(r[1]&255)!=0x20||r[2]!=0x42||r[3]!=0x34||r[4]!=0x38)throw new IOException("Respuesta ajena a Brother QL-800.");
    if(r[8]!=0||r[9]!=0)throw new IOException("QL-800 informa error "+(r[8]&255)+"/"+(r[9]&255)+". Revisa tapa, rollo de 62 mm negro/blanco y atascos; no reenvíes hasta revisar el resultado.");
    if((r[10]&255)!=0x3E||(r[11]&255)!=(height==0?0x4A:0x4B)||(r[17]&255)!=height)throw new IOException("El rollo instalado no coincide. Selecciona continuo o precortado 62x29/100 mm según tu rollo.");
  }
}
