package com.torbero.entity;

/** A group label: an id and name that can be selected (SelectableItem). */
public class Label extends SelectableItem {
}
