package com.fendavel.irisco.utils;

public class TecomUtils {
	public static String Stringinsert(String str,char c) //insert the char after every two of the first 12 characters
	{
	    // Needs at least 12 characters or substring throws; characters after the twelfth are
	    // dropped. For example "AABBCCDDEEFF" with ':' gives "AA:BB:CC:DD:EE:FF".
	    str=str.substring(0,2) +  new String(new char[1]).replace("\0", String.valueOf(c)) + str.substring(2,4) +  new String(new char[1]).replace("\0", String.valueOf(c)) + str.substring(4,6) +  new String(new char[1]).replace("\0", String.valueOf(c)) + str.substring(6,8) +  new String(new char[1]).replace("\0", String.valueOf(c)) + str.substring(8,10) +  new String(new char[1]).replace("\0", String.valueOf(c)) + str.substring(10,12);
	    return str; // return modified string
	}
}
