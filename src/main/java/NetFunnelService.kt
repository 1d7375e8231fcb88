interface NetFunnelService {
    fun run(): Boolean
    fun returnTicket(): Boolean
}
