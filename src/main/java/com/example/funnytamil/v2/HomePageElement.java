/*
 * Empty common type that lets the adaptor keep both sections in one list.
 */
package com.example.funnytamil.v2;

public class HomePageElement {
}
