/*
 * A plain Thread subclass that runs the given Runnable and adds no behavior of its own.
 */
package com.ty.flutter_singbox

class ClientThread(runnable: Runnable) : Thread(runnable)
