package com.valnebex.app.ui.freetier

// ===== حالت اتصال =====
public enum class FreeConnectionState {
  DISCONNECTED,
  PINGING_NODES,
  CONNECTING,
  CONNECTED,
  // سهمیه امروز تمام شد
  EXHAUSTED,
  ERROR;

  private constructor()
}
