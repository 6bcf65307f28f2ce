package com.qualelio.entity;

/** The old chat screen keeps a field of this type and calls nothing on it. */
public class ChatOwner {
}
