package com.galsanor.utils

// 구동 과정의 로그 출력 수준을 제어한다
enum class NetFunnelLogLevel {
    /**
     * Ordinals follow this declaration order, so reordering changes any ordinal-based comparison.
     */
    OFF,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
