package com.valneto.lite.lab;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class QlRaster {
  static byte[] page(byte[] bitRaster,int lines,int dieLength) throws IOException {
    if(lines<271||lines>1110||bitRaster.length!=lines*90||(dieLength!=0&&dieLength!=29&&dieLength!=100))throw new IOException("Medidas de etiqueta inválidas.");
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    out.write(new byte[400]);out.write(new byte[]{0x1B,0x40,0x1B,'i','a',1});
    byte media=(byte)(dieLength==0?0x0A:0x0B),length=(byte)dieLength,low=(byte)lines,high=(byte)(lines>>8);
    out.write(new byte[]{0x1B,'i','z',(byte)0xCE,media,0x3E,length,low,high,0,0,0,0});
    out.write(new byte[]{0x1B,'i','M',0x40,0x1B,'i','A',1,0x1B,'i','K',8,0x1B,'i','d',(byte)(dieLength==0?0x23:0),0,'M',0});
    for(int y=0;y<lines;y++){out.write(new byte[]{0x67,0x00,0x5A});out.write(bitRaster,y*90,90);}
    out.write(0x1A);return out.toByteArray();
  }
  static void status(byte[] reply,int dieLength) throws IOException {
    if(reply.length!=32||(reply[0]&255)!=0x80||(reply[1]&255)!=0x20||reply[2]!=0x42||reply[3]!=0x34||reply[4]!=0x38)throw new IOException("Respuesta ajena a Brother QL-800.");
    if(reply[8]!=0||reply[9]!=0)throw new IOException("QL-800 informa error "+(reply[8]&255)+"/"+(reply[9]&255)+". Revisa tapa, rollo de 62 mm negro/blanco y atascos; no reenvíes hasta revisar el resultado.");
    if((reply[10]&255)!=0x3E||(reply[11]&255)!=(dieLength==0?0x4A:0x4B)||(reply[17]&255)!=dieLength)throw new IOException("El rollo instalado no coincide. Selecciona continuo o precortado 62x29/100 mm según tu rollo.");
  }
}
