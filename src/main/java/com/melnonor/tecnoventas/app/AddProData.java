/*
 * Holds a shared flag that makes AddPro's Aceptar open Activity_Session.
 */
package com.melnonor.tecnoventas.app;

public class AddProData{
	static boolean fromSession=false;
}
