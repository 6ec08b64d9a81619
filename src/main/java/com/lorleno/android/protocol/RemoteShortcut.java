/*
 * Models a user-defined key shortcut as a key code, a bit mask of four modifier flags and a repeat
 * count. It turns that shortcut into display text, an optional named action, a list of key down/up
 * event objects, and JSON. restore parses a stored JSON array back into shortcuts, and encode
 * writes the same shape it reads, with modifiers nested under rawValue. valid() gates both
 * events() and restore, so a key code must appear in KEYS to produce events or survive a restore.
 */
package com.lorleno.android.protocol;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteShortcut {
 /**
  * ALL is the union of the four modifier bits; valid() rejects any modifiers value with a bit
  * outside it, such as 1L<<16.
  */
 public static final int MAXIMUM_COUNT=8;public static final long CONTROL=1L<<18,OPTION=1L<<19,SHIFT=1L<<17,COMMAND=1L<<20,ALL=CONTROL|OPTION|SHIFT|COMMAND;
 /**
  * Built once at class load, in insertion order. The letters array gives the code for A..Z by
  * position, so code 0 becomes "A" and 11 becomes "B", and numbers does the same for digits 0..9.
  * other is paired index by index with names, so those two arrays must stay the same length.
  */
 public static final Map<Integer,String> KEYS=new LinkedHashMap<>();static{int[]letters={0,11,8,2,14,3,5,4,34,38,40,37,46,45,31,35,12,15,1,17,32,9,13,7,16,6};for(int i=0;i<26;i++)KEYS.put(letters[i],Character.toString((char)(0x41+i)));int[]numbers={29,18,19,20,21,23,22,26,28,25};for(int i=0;i<10;i++)KEYS.put(numbers[i],Integer.toString(i));int[]other={36,48,49,51,53,55,56,58,59,123,124,125,126,115,119,116,121,117,24,27,30,33,39,41,42,43,44,47,50,122,120,99,118,96,97,98,100,101,109,103,111};String[]names={"Enter","Tab","Space","Backspace","Esc","Command","Shift","Option","Control","←","→","↓","↑","Home","End","Page Up","Page Down","Delete","=","-","]","[","'",";","\\",",","/",".","`","F1","F2","F3","F4","F5","F6","F7","F8","F9","F10","F11","F12"};for(int i=0;i<other.length;i++)KEYS.put(other[i],names[i]);}
 /**
  * Code 36 is labelled "Enter" in KEYS. Each instance gets a fresh random UUID as its id, which
  * restore replaces with the stored id.
  */
 public String id=UUID.randomUUID().toString();public String name="";public int key=36;public long modifiers;public int repeatCount=1;
 public RemoteShortcut(){}public RemoteShortcut(String name,int key,long modifiers,int repeat){this.name=name;this.key=key;this.modifiers=modifiers;repeatCount=repeat;}
 /**
  * The repeat count must be exactly 1 or 2; 0 or 3 makes the shortcut invalid.
  */
 public boolean valid(){return KEYS.containsKey(key)&&(modifiers&~ALL)==0&&(repeatCount==1||repeatCount==2);}
 /**
  * Appends the symbol of each set modifier in control, option, shift, command order, skipping a
  * modifier whose own key is the shortcut key. So key 56 with SHIFT renders as "Shift", not
  * "⇧Shift". Key 8 with COMMAND gives "⌘C", and a repeat of 2 appends " ×2".
  */
 public String combination(){StringBuilder out=new StringBuilder();long[]flags={CONTROL,OPTION,SHIFT,COMMAND};int[]modifierKeys={59,58,56,55};String[]symbols={"⌃","⌥","⇧","⌘"};for(int i=0;i<flags.length;i++)if((modifiers&flags[i])!=0&&key!=modifierKeys[i])out.append(symbols[i]);out.append(KEYS.get(key));if(repeatCount==2)out.append(" ×2");return out.toString();}
 public String title(){return name.trim().isEmpty()?combination():name.trim();}
 /**
  * Names only single-press shortcuts: COMMAND alone with C, V, A or Z (codes 8, 9, 0, 6), or no
  * modifiers with one of eight keys. Any other modifier mix, or a repeat of 2, gives null.
  */
 public String legacy(){if(repeatCount!=1)return null;if(modifiers==COMMAND){switch(key){case 8:return"copy";case 9:return"paste";case 0:return"selectAll";case 6:return"undo";default:return null;}}if(modifiers!=0)return null;return switch(key){case 36->"enter";case 48->"tab";case 51->"backspace";case 53->"escape";case 123->"left";case 124->"right";case 125->"down";case 126->"up";default->null;};}
 /**
  * Presses each set modifier in control, option, shift, command order with a growing mask, then
  * sends the main key down and up, then releases the modifiers in reverse order. When the main key
  * is itself a modifier key, its flag is added only to its own down event. Example: COMMAND+C
  * gives 55 down (COMMAND), 8 down (COMMAND), 8 up (COMMAND), 55 up (0). An invalid shortcut
  * yields an empty list.
  */
 public List<JSONObject>events(){List<JSONObject>output=new ArrayList<>();if(!valid())return output;long[]flags={CONTROL,OPTION,SHIFT,COMMAND};int[]modifierKeys={59,58,56,55};long active=0;for(int i=0;i<flags.length;i++)if((modifiers&flags[i])!=0&&key!=modifierKeys[i]){active|=flags[i];output.add(event(modifierKeys[i],"down",active));}long combined=active|switch(key){case 59->CONTROL;case 58->OPTION;case 56->SHIFT;case 55->COMMAND;default->0;};output.add(event(key,"down",combined));output.add(event(key,"up",active));for(int i=flags.length-1;i>=0;i--)if((modifiers&flags[i])!=0&&key!=modifierKeys[i]){active&=~flags[i];output.add(event(modifierKeys[i],"up",active));}return output;}
 private JSONObject event(int code,String phase,long activeModifiers){return new JSONObject(Map.of("keyCode",code,"phase",phase,"modifiers",activeModifiers));}
 /**
  * Modifiers are written as a nested object {rawValue: n}, the first form restore looks for.
  */
 public JSONObject json(){return new JSONObject(Map.of("id",id,"name",name,"key",key,"modifiers",new JSONObject(Map.of("rawValue",modifiers)),"repeatCount",repeatCount));}
 /**
  * Four of the six defaults have empty names, so title() shows their key combination instead.
  */
 public static List<RemoteShortcut>defaults(){return new ArrayList<>(List.of(new RemoteShortcut("",36,0,1),new RemoteShortcut("",36,SHIFT,1),new RemoteShortcut("",55,0,1),new RemoteShortcut("",53,0,1),new RemoteShortcut("Copy",8,COMMAND,1),new RemoteShortcut("Paste",9,COMMAND,1)));}
 /**
  * Any parse error, a count outside 1..MAXIMUM_COUNT, a missing key or id, an id that
  * UUID.fromString rejects, an invalid shortcut or a repeated id discards the whole array and
  * returns defaults(), never a partial list. Modifiers may be a nested rawValue object or a plain
  * number, and an absent value becomes 0.
  */
 public static List<RemoteShortcut>restore(String raw){try{JSONArray values=new JSONArray(raw);if(values.length()<1||values.length()>MAXIMUM_COUNT)return defaults();List<RemoteShortcut>output=new ArrayList<>();Set<String>ids=new HashSet<>();for(int i=0;i<values.length();i++){JSONObject value=values.getJSONObject(i);RemoteShortcut shortcut=new RemoteShortcut(value.optString("name"),value.getInt("key"),value.optJSONObject("modifiers")!=null?value.getJSONObject("modifiers").getLong("rawValue"):value.optLong("modifiers"),value.optInt("repeatCount",1));shortcut.id=value.getString("id");UUID.fromString(shortcut.id);if(!shortcut.valid()||!ids.add(shortcut.id))return defaults();output.add(shortcut);}return output;}catch(Exception ignored){return defaults();}}
 /**
  * Produces the array form that restore reads back.
  */
 public static String encode(List<RemoteShortcut>shortcuts){JSONArray output=new JSONArray();for(RemoteShortcut shortcut:shortcuts)output.put(shortcut.json());return output.toString();}
}
