// Plain stand-in for the Tapjoy SDK's TJError (a type only; the stand-in never fails).
package com.tapjoy;

public class TJError {
}
