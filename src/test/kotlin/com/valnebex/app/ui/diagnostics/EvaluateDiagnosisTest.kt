/*
 * Pins the severity that evaluateDiagnosis picks for pairs of direct and VPN leg results, with or
 * without the VPN switched on.
 */
package com.valnebex.app.ui.diagnostics

import org.junit.Assert.assertEquals
import org.junit.Test

class EvaluateDiagnosisTest {
    /**
     * Only status, speed and ping are set; everything else keeps NetworkLegResult's defaults.
     */
    private fun leg(status: TestPhaseStatus, mbps: Double? = null, ping: Long? = null) = NetworkLegResult(status = status, speedMbps = mbps, pingMs = ping)
    private fun verdict(direct: NetworkLegResult, vpn: NetworkLegResult, vpnOn: Boolean) =
        NetworkDiagnosticsViewModel.evaluateDiagnosis(direct, vpn, vpnOn).severity

    @Test
    fun verdictFollowsTheDirectThenTheVpnLeg() {
        // A direct leg at 10 Mbps and 50 ms counts as healthy, so every case that uses it is
        // decided by the VPN leg.
        val goodDirect = leg(TestPhaseStatus.DONE, 10.0, 50)
        assertEquals(DiagnosisSeverity.ERROR, verdict(leg(TestPhaseStatus.FAILED), leg(TestPhaseStatus.SKIPPED), false))
        // A finished direct leg with no ping is a warning, as is one at 0.5 Mbps even though its
        // ping is 50 ms.
        assertEquals(DiagnosisSeverity.WARNING, verdict(leg(TestPhaseStatus.DONE, 10.0, null), leg(TestPhaseStatus.SKIPPED), false))
        assertEquals(DiagnosisSeverity.WARNING, verdict(leg(TestPhaseStatus.DONE, 0.5, 50), leg(TestPhaseStatus.SKIPPED), false))
        assertEquals(DiagnosisSeverity.ERROR, verdict(goodDirect, leg(TestPhaseStatus.FAILED), true))
        // A VPN leg at 1.5 Mbps warns while 2.5 Mbps succeeds, so the speed cut lies between them.
        assertEquals(DiagnosisSeverity.WARNING, verdict(goodDirect, leg(TestPhaseStatus.DONE, 1.5, 80), true))
        assertEquals(DiagnosisSeverity.SUCCESS, verdict(goodDirect, leg(TestPhaseStatus.DONE, 2.5, 80), true))
        assertEquals(DiagnosisSeverity.INFO, verdict(goodDirect, leg(TestPhaseStatus.SKIPPED), true))
        // A failed VPN leg is an error only while the VPN is on; with it off, the same result is
        // just info.
        assertEquals(DiagnosisSeverity.INFO, verdict(goodDirect, leg(TestPhaseStatus.FAILED), false))
    }
}
