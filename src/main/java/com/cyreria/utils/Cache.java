package com.cyreria.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The launcher's data by id, listed in /cache/index.txt, a line an entry: the id, its type and its
 * value. Types: str (a String), strs (an Object[] of Strings split at '|'), img (an Image, by
 * resource path), imgs (an Object[] of Images), font (an int[] of face, style and size, and the colour in hex),
 * slots (an empty Object[] of that size). Every get builds a new object, since callers clear the
 * arrays they are given.
 */
public class Cache
{


  public Object get(int id)
  {
    if(entries == null) load();
    String entry = (String)entries.get(new Integer(id));
    if(entry == null) return null;
    int space = entry.indexOf(' ');
    String type = entry.substring(0, space);
    String value = entry.substring(space + 1);
    if(type.equals("str")) return value;
    if(type.equals("img")) return loadImage(value);
    if(type.equals("slots")) return new Object[Integer.parseInt(value)];
    Object[] parts = split(value, type.equals("font") ? ' ' : '|');
    if(type.equals("imgs"))
    {
      for(int i = 0; i < parts.length; ++i) parts[i] = loadImage((String)parts[i]);
    }
    else if(type.equals("font"))
    {
      int[] style = new int[parts.length];
      for(int i = 0; i < parts.length; ++i) style[i] = Integer.parseInt((String)parts[i], i == 3 ? 16 : 10);
      return style;
    }
    return parts;
  }


  public void clear()
  {
    entries = null;
  }


  private void load()
  {
    entries = new Hashtable();
    try
    {
      InputStream in = getClass().getResourceAsStream("/cache/index.txt");
      byte[] buffer = new byte[1024];
      int read;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      while((read = in.read(buffer)) > 0) bytes.write(buffer, 0, read);
      in.close();
      Object[] lines = split(new String(bytes.toByteArray(), "UTF-8"), '\n');
      for(int i = 0; i < lines.length; ++i)
      {
        String line = ((String)lines[i]).trim();
        int space = line.indexOf(' ');
        if(space > 0 && line.charAt(0) != '#')
        {
          entries.put(Integer.valueOf(line.substring(0, space)), line.substring(space + 1).trim());
        }
      }
    }
    catch(Exception e)
    {
    }
  }


  private static Image loadImage(String path)
  {
    try
    {
      return Image.createImage(path);
    }
    catch(Exception e)
    {
      return null;
    }
  }


  private static Object[] split(String value, char separator)
  {
    int count = 1;
    for(int i = 0; i < value.length(); ++i) if(value.charAt(i) == separator) ++count;
    Object[] parts = new Object[count];
    int start = 0;
    for(int i = 0; i < count; ++i)
    {
      int end = value.indexOf(separator, start);
      if(end < 0) end = value.length();
      parts[i] = value.substring(start, end);
      start = end + 1;
    }
    return parts;
  }


  private Hashtable entries;

}
