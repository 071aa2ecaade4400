package com.jalrinex.reachall.events;

public enum EventType {
    CLICK
}
