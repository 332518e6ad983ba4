/*
 * Builds a single-greeting list for a given name.
 */
package com.elnoza.sample;
import java.util.List;
import com.elnoza.sample.Other;
import java.util.ArrayList;

public class Greeter {
  public List<String>   greet(String name){
        List<String> result=new ArrayList<>();
     // A null name yields "Hello, null".
     result.add("Hello, "+name);
  return result;}
}
