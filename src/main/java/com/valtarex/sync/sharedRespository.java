/*
 * Process-wide static state shared across the app: the application context, the current project
 * and production, connected reader devices, the last server Date header and UI selections. Object
 * fields start null and booleans start false, except SSLEnabled, which starts true.
 */
package com.valtarex.sync;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;

import com.valtarex.models.RFBlaster;
import com.valtarex.models.TSLReader;
import com.valtarex.models.ZebraReader;

import java.util.ArrayList;
import java.util.List;

public class sharedRespository
{
	/**
	 * WebService.ReLogin opens DatabaseHelper with this context, so it must be set before a 401
	 * reaches ReLogin.
	 */
	public static Context appContext;
	public static String ProjectID;
	public static String ProjectName;
	public static String username;
	public static List<Production> Productions;
	public static Production SavedProduction;
	public static List<TypeStatus> projectStatus;
	public static boolean isFirstUpdate;
	public static TSLReader TSLDevice;
	public static ZebraReader ZebraDevice;
	public static RFBlaster RFBlasterDevice;
	/**
	 * Overwritten by WebService.webInvoke with the first Date header of each response that has
	 * one.
	 */
	public static String mDateHeader;
	public static Object FieldId;
	public static boolean sortAsc;

	public static View view;
	public static Long TreeNodeId;

	public static boolean SSLEnabled = true;

	public static ArrayList<BluetoothDevice> mBles;
}
