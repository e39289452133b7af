package com.valneto.lite.lab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

final class LocalStore extends SQLiteOpenHelper {
  private static final String DATABASE="valneto-lite-lab.sqlite";
  private static final int VERSION=1;
  private static final int MAX_PILOT_BYTES=24*1024*1024;

  LocalStore(Context context){
    super(context,DATABASE,null,VERSION);
    setWriteAheadLoggingEnabled(true);
  }

  @Override public void onConfigure(SQLiteDatabase db){
    db.setForeignKeyConstraintsEnabled(true);
    db.execSQL("PRAGMA synchronous=FULL");
  }

  @Override public void onCreate(SQLiteDatabase db){
    db.execSQL("CREATE TABLE workspace(id INTEGER PRIMARY KEY CHECK(id=1),revision INTEGER NOT NULL,data TEXT NOT NULL,sha256 TEXT NOT NULL)");
    db.execSQL("CREATE TABLE recovery(slot INTEGER PRIMARY KEY,revision INTEGER NOT NULL,data TEXT NOT NULL,sha256 TEXT NOT NULL)");
    db.execSQL("CREATE TABLE print_jobs(id TEXT PRIMARY KEY,state TEXT NOT NULL,created INTEGER NOT NULL)");
  }

  @Override public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){
    throw new IllegalStateException("Migración no disponible. No se borraron datos.");
  }

  static String hash(String value) throws Exception{
    byte[] digest=MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder out=new StringBuilder();
    for(byte one:digest){out.append(String.format("%02x",one&255));}
    return out.toString();
  }

  synchronized JSONObject read() throws Exception{
    SQLiteDatabase db=getReadableDatabase();
    try(Cursor cursor=db.rawQuery("SELECT data,sha256 FROM workspace WHERE id=1",null)){
      if(!cursor.moveToFirst()){return null;}
      String data=cursor.getString(0);
      if(!hash(data).equals(cursor.getString(1))){throw new IllegalStateException("No se pudo verificar la base. Conserva los datos y solicita soporte.");}
      return new JSONObject(data);
    }
  }

  synchronized JSONObject commit(int expectedRevision,String data) throws Exception{
    if(data.length()>MAX_PILOT_BYTES){throw new IllegalArgumentException("El piloto alcanzó su límite de datos. Exporta un respaldo y solicita revisión.");}
    JSONObject next=new JSONObject(data);
    if(!"valneto-lite-state".equals(next.optString("format"))||next.optInt("schema")!=1||!"".equals(next.optString("environment"))||next.getInt("revision")!=expectedRevision+1){throw new IllegalArgumentException("Datos o revisión inválidos.");}
    JSONObject business=next.getJSONObject("business");
    if(business.getString("businessId").isEmpty()||business.getString("branchId").isEmpty()){throw new IllegalArgumentException("Falta ámbito del negocio.");}
    SQLiteDatabase db=getWritableDatabase();
    db.beginTransactionNonExclusive();
    try{
      JSONObject current=read();
      int revision=current==null?-1:current.getInt("revision");
      if(revision!=expectedRevision)throw new IllegalStateException("CONFLICT: Otra operación cambió los datos. Actualiza e intenta de nuevo.");
      if(current!=null){
        boolean empty=current.getJSONArray("sales").length()==0&&current.getJSONArray("accounts").length()==0&&current.getJSONArray("shifts").length()==0;
        boolean sameBusiness=current.getJSONObject("business").getString("businessId").equals(business.getString("businessId"))&&current.getJSONObject("business").getString("branchId").equals(business.getString("branchId"));
        if(!sameBusiness&&!empty)throw new IllegalArgumentException("No se pueden mezclar negocios.");
        if(sameBusiness&&next.getLong("sequence")<current.getLong("sequence"))throw new IllegalArgumentException("No se puede retroceder el contador de folios.");
        String encoded=current.toString();
        ContentValues backup=new ContentValues();
        backup.put("slot",revision%3);
        backup.put("revision",revision);
        backup.put("data",encoded);
        backup.put("sha256",hash(encoded));
        db.insertWithOnConflict("recovery",null,backup,SQLiteDatabase.CONFLICT_REPLACE);
      }
      ContentValues active=new ContentValues();
      active.put("id",1);active.put("revision",next.getInt("revision"));active.put("data",data);active.put("sha256",hash(data));
      db.insertWithOnConflict("workspace",null,active,SQLiteDatabase.CONFLICT_REPLACE);
      db.setTransactionSuccessful();
    }finally{db.endTransaction();}
    return next;
  }

  synchronized void printState(String id,String state){
    ContentValues row=new ContentValues();row.put("id",id);row.put("state",state);row.put("created",System.currentTimeMillis());
    getWritableDatabase().insertWithOnConflict("print_jobs",null,row,SQLiteDatabase.CONFLICT_REPLACE);
  }

  synchronized void clearWorkspace(int expectedRevision,String businessId,String branchId)throws Exception{
    SQLiteDatabase db=getWritableDatabase();
    db.beginTransactionNonExclusive();
    try{
      JSONObject current=read();
      if(current!=null&&(current.getInt("revision")!=expectedRevision||!current.getJSONObject("business").getString("businessId").equals(businessId)||!current.getJSONObject("business").getString("branchId").equals(branchId)))
        throw new IllegalStateException("CONFLICT: El negocio cambió; no se borraron sus datos.");
      db.delete("workspace",null,null);
      db.delete("recovery",null,null);
      db.delete("print_jobs",null,null);
      db.setTransactionSuccessful();
    }finally{db.endTransaction();}
    // The checkpoint answers with a row, which execSQL refuses before Android 14; a query runs it.
    try(Cursor checkpoint=db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)",null)){checkpoint.moveToFirst();}
    db.execSQL("VACUUM");
  }
}
