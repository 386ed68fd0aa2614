/*
 * Chooses which numbered ServiceProcess class should host a given unit name. It first checks a
 * process configuration that is fetched once, then falls back to unit metadata from UnitRouter,
 * and finally to one fixed default. A process-wide instance, reached through getInstance, owns the
 * lazily fetched configuration and an injected IUnitConfigManager. A static table in the companion
 * turns process names such as "worker5" into the matching class, here ServiceProcess5.
 * resolveProcessClass runs configuration lookup, table lookup, metadata fallback and logging in
 * that order on every call. The configuration is queried only on first use, so later calls reuse
 * the same cached object for the life of the instance.
 */
package com.oplus.rensalia.schedule.runtime

import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.aiunit.configuration.router.UnitRouter
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess0
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess1
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess10
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess100
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess101
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess102
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess103
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess104
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess105
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess106
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess107
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess108
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess109
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess11
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess110
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess111
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess112
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess113
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess114
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess115
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess116
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess117
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess118
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess119
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess12
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess120
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess121
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess122
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess123
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess124
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess125
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess126
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess127
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess128
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess129
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess13
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess130
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess131
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess132
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess133
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess134
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess135
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess136
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess137
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess138
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess139
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess14
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess140
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess141
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess142
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess143
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess144
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess145
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess146
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess147
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess148
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess149
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess15
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess150
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess151
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess152
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess153
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess154
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess155
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess156
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess157
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess158
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess159
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess16
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess160
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess161
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess162
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess163
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess164
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess165
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess166
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess167
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess168
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess169
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess17
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess170
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess171
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess172
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess173
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess174
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess175
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess176
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess177
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess178
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess179
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess18
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess180
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess181
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess182
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess183
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess184
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess185
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess186
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess187
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess188
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess189
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess19
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess190
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess191
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess192
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess193
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess194
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess195
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess196
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess197
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess198
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess199
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess2
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess20
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess200
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess21
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess22
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess23
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess24
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess25
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess26
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess27
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess28
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess29
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess3
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess30
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess31
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess32
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess33
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess34
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess35
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess36
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess37
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess38
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess39
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess4
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess40
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess41
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess42
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess43
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess44
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess45
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess46
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess47
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess48
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess49
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess5
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess50
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess51
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess52
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess53
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess54
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess55
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess56
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess57
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess58
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess59
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess6
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess60
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess61
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess62
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess63
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess64
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess65
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess66
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess67
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess68
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess69
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess7
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess70
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess71
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess72
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess73
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess74
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess75
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess76
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess77
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess78
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess79
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess8
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess80
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess81
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess82
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess83
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess84
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess85
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess86
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess87
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess88
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess89
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess9
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess90
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess91
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess92
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess93
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess94
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess95
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess96
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess97
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess98
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess99
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Implements KoinComponent so that the inject delegate below can pull IUnitConfigManager from the
 * Koin container without constructor parameters. The constructor is public, so only callers that
 * go through getInstance share one instance and one cached configuration. An instance built
 * directly with ProcessConfigManager() holds its own separate lazy configuration and runs its own
 * query on first use.
 */
class ProcessConfigManager : KoinComponent {

    /**
     * Holds the state shared across the whole process: the single instance slot and the read-only
     * name-to-class table. Both live in the companion's static storage, and the table is built
     * once when the companion is initialized. That happens before any lookup can run, so
     * resolveProcessClass never sees a partly filled map.
     */
    companion object {
        /**
         * Marked volatile so a thread that reads instance outside the synchronized block sees a
         * fully published reference. Without the annotation, the lock-free first read in
         * getInstance is not guaranteed to observe the write made inside the lock by another
         * thread, and that thread could construct a second instance.
         */
        @Volatile
        private var instance: ProcessConfigManager? = null

        /**
         * Uses double-checked locking. The first read is lock-free and returns at once when the
         * instance already exists. Only a null read takes the lock on the companion object, and
         * the second null check inside the lock stops two racing threads from both constructing.
         * Example: threads A and B both read null. A enters the lock, constructs and stores the
         * instance. B then enters, sees the stored value and returns A's object, so only one
         * constructor call happens.
         */
        fun getInstance(): ProcessConfigManager =
            instance ?: synchronized(this) {
                // The instance is stored through also before it is returned, so the assignment
                // happens while the lock is still held. Construction is cheap and cannot fail on
                // missing Koin bindings, because both inject and lazy defer their work until
                // oapProcessConfig is first read.
                instance ?: ProcessConfigManager().also { instance = it }
            }

        /**
         * Fixed lookup from process name to ServiceProcess class, with 201 entries whose keys run
         * from "worker0" to "worker200", each mapped to the class with the same number. Lookups
         * are exact, case-sensitive string matches. A configured name such as "Worker5", "worker5
         * " or "worker201" is not found, and resolveProcessClass then treats the unit as
         * unconfigured. A new ServiceProcess class needs both an import and an entry here, or
         * configuration that names it has no effect. Keys are unique; mapOf would keep the last
         * pair for a repeated key.
         */
        private val processClassMap = mapOf(
            "worker0" to ServiceProcess0::class.java,                 "worker1" to ServiceProcess1::class.java,
            "worker2" to ServiceProcess2::class.java,                 "worker3" to ServiceProcess3::class.java,
            "worker4" to ServiceProcess4::class.java,                 "worker5" to ServiceProcess5::class.java,
            "worker6" to ServiceProcess6::class.java,                 "worker7" to ServiceProcess7::class.java,
            "worker8" to ServiceProcess8::class.java,                 "worker9" to ServiceProcess9::class.java,
            "worker10" to ServiceProcess10::class.java,               "worker11" to ServiceProcess11::class.java,
            "worker12" to ServiceProcess12::class.java,               "worker13" to ServiceProcess13::class.java,
            "worker14" to ServiceProcess14::class.java,               "worker15" to ServiceProcess15::class.java,
            "worker16" to ServiceProcess16::class.java,               "worker17" to ServiceProcess17::class.java,
            "worker18" to ServiceProcess18::class.java,               "worker19" to ServiceProcess19::class.java,
            "worker20" to ServiceProcess20::class.java,               "worker21" to ServiceProcess21::class.java,
            "worker22" to ServiceProcess22::class.java,               "worker23" to ServiceProcess23::class.java,
            "worker24" to ServiceProcess24::class.java,               "worker25" to ServiceProcess25::class.java,
            "worker26" to ServiceProcess26::class.java,               "worker27" to ServiceProcess27::class.java,
            "worker28" to ServiceProcess28::class.java,               "worker29" to ServiceProcess29::class.java,
            "worker30" to ServiceProcess30::class.java,               "worker31" to ServiceProcess31::class.java,
            "worker32" to ServiceProcess32::class.java,               "worker33" to ServiceProcess33::class.java,
            "worker34" to ServiceProcess34::class.java,               "worker35" to ServiceProcess35::class.java,
            "worker36" to ServiceProcess36::class.java,               "worker37" to ServiceProcess37::class.java,
            "worker38" to ServiceProcess38::class.java,               "worker39" to ServiceProcess39::class.java,
            "worker40" to ServiceProcess40::class.java,               "worker41" to ServiceProcess41::class.java,
            "worker42" to ServiceProcess42::class.java,               "worker43" to ServiceProcess43::class.java,
            "worker44" to ServiceProcess44::class.java,               "worker45" to ServiceProcess45::class.java,
            "worker46" to ServiceProcess46::class.java,               "worker47" to ServiceProcess47::class.java,
            "worker48" to ServiceProcess48::class.java,               "worker49" to ServiceProcess49::class.java,
            "worker50" to ServiceProcess50::class.java,               "worker51" to ServiceProcess51::class.java,
            "worker52" to ServiceProcess52::class.java,               "worker53" to ServiceProcess53::class.java,
            "worker54" to ServiceProcess54::class.java,               "worker55" to ServiceProcess55::class.java,
            "worker56" to ServiceProcess56::class.java,               "worker57" to ServiceProcess57::class.java,
            "worker58" to ServiceProcess58::class.java,               "worker59" to ServiceProcess59::class.java,
            "worker60" to ServiceProcess60::class.java,               "worker61" to ServiceProcess61::class.java,
            "worker62" to ServiceProcess62::class.java,               "worker63" to ServiceProcess63::class.java,
            "worker64" to ServiceProcess64::class.java,               "worker65" to ServiceProcess65::class.java,
            "worker66" to ServiceProcess66::class.java,               "worker67" to ServiceProcess67::class.java,
            "worker68" to ServiceProcess68::class.java,               "worker69" to ServiceProcess69::class.java,
            "worker70" to ServiceProcess70::class.java,               "worker71" to ServiceProcess71::class.java,
            "worker72" to ServiceProcess72::class.java,               "worker73" to ServiceProcess73::class.java,
            "worker74" to ServiceProcess74::class.java,               "worker75" to ServiceProcess75::class.java,
            "worker76" to ServiceProcess76::class.java,               "worker77" to ServiceProcess77::class.java,
            "worker78" to ServiceProcess78::class.java,               "worker79" to ServiceProcess79::class.java,
            "worker80" to ServiceProcess80::class.java,               "worker81" to ServiceProcess81::class.java,
            "worker82" to ServiceProcess82::class.java,               "worker83" to ServiceProcess83::class.java,
            "worker84" to ServiceProcess84::class.java,               "worker85" to ServiceProcess85::class.java,
            "worker86" to ServiceProcess86::class.java,               "worker87" to ServiceProcess87::class.java,
            "worker88" to ServiceProcess88::class.java,               "worker89" to ServiceProcess89::class.java,
            "worker90" to ServiceProcess90::class.java,               "worker91" to ServiceProcess91::class.java,
            "worker92" to ServiceProcess92::class.java,               "worker93" to ServiceProcess93::class.java,
            "worker94" to ServiceProcess94::class.java,               "worker95" to ServiceProcess95::class.java,
            "worker96" to ServiceProcess96::class.java,               "worker97" to ServiceProcess97::class.java,
            "worker98" to ServiceProcess98::class.java,               "worker99" to ServiceProcess99::class.java,
            "worker100" to ServiceProcess100::class.java,             "worker101" to ServiceProcess101::class.java,
            "worker102" to ServiceProcess102::class.java,             "worker103" to ServiceProcess103::class.java,
            "worker104" to ServiceProcess104::class.java,             "worker105" to ServiceProcess105::class.java,
            "worker106" to ServiceProcess106::class.java,             "worker107" to ServiceProcess107::class.java,
            "worker108" to ServiceProcess108::class.java,             "worker109" to ServiceProcess109::class.java,
            "worker110" to ServiceProcess110::class.java,             "worker111" to ServiceProcess111::class.java,
            "worker112" to ServiceProcess112::class.java,             "worker113" to ServiceProcess113::class.java,
            "worker114" to ServiceProcess114::class.java,             "worker115" to ServiceProcess115::class.java,
            "worker116" to ServiceProcess116::class.java,             "worker117" to ServiceProcess117::class.java,
            "worker118" to ServiceProcess118::class.java,             "worker119" to ServiceProcess119::class.java,
            "worker120" to ServiceProcess120::class.java,             "worker121" to ServiceProcess121::class.java,
            "worker122" to ServiceProcess122::class.java,             "worker123" to ServiceProcess123::class.java,
            "worker124" to ServiceProcess124::class.java,             "worker125" to ServiceProcess125::class.java,
            "worker126" to ServiceProcess126::class.java,             "worker127" to ServiceProcess127::class.java,
            "worker128" to ServiceProcess128::class.java,             "worker129" to ServiceProcess129::class.java,
            "worker130" to ServiceProcess130::class.java,             "worker131" to ServiceProcess131::class.java,
            "worker132" to ServiceProcess132::class.java,             "worker133" to ServiceProcess133::class.java,
            "worker134" to ServiceProcess134::class.java,             "worker135" to ServiceProcess135::class.java,
            "worker136" to ServiceProcess136::class.java,             "worker137" to ServiceProcess137::class.java,
            "worker138" to ServiceProcess138::class.java,             "worker139" to ServiceProcess139::class.java,
            "worker140" to ServiceProcess140::class.java,             "worker141" to ServiceProcess141::class.java,
            "worker142" to ServiceProcess142::class.java,             "worker143" to ServiceProcess143::class.java,
            "worker144" to ServiceProcess144::class.java,             "worker145" to ServiceProcess145::class.java,
            "worker146" to ServiceProcess146::class.java,             "worker147" to ServiceProcess147::class.java,
            "worker148" to ServiceProcess148::class.java,             "worker149" to ServiceProcess149::class.java,
            "worker150" to ServiceProcess150::class.java,             "worker151" to ServiceProcess151::class.java,
            "worker152" to ServiceProcess152::class.java,             "worker153" to ServiceProcess153::class.java,
            "worker154" to ServiceProcess154::class.java,             "worker155" to ServiceProcess155::class.java,
            "worker156" to ServiceProcess156::class.java,             "worker157" to ServiceProcess157::class.java,
            "worker158" to ServiceProcess158::class.java,             "worker159" to ServiceProcess159::class.java,
            "worker160" to ServiceProcess160::class.java,             "worker161" to ServiceProcess161::class.java,
            "worker162" to ServiceProcess162::class.java,             "worker163" to ServiceProcess163::class.java,
            "worker164" to ServiceProcess164::class.java,             "worker165" to ServiceProcess165::class.java,
            "worker166" to ServiceProcess166::class.java,             "worker167" to ServiceProcess167::class.java,
            "worker168" to ServiceProcess168::class.java,             "worker169" to ServiceProcess169::class.java,
            "worker170" to ServiceProcess170::class.java,             "worker171" to ServiceProcess171::class.java,
            "worker172" to ServiceProcess172::class.java,             "worker173" to ServiceProcess173::class.java,
            "worker174" to ServiceProcess174::class.java,             "worker175" to ServiceProcess175::class.java,
            "worker176" to ServiceProcess176::class.java,             "worker177" to ServiceProcess177::class.java,
            "worker178" to ServiceProcess178::class.java,             "worker179" to ServiceProcess179::class.java,
            "worker180" to ServiceProcess180::class.java,             "worker181" to ServiceProcess181::class.java,
            "worker182" to ServiceProcess182::class.java,             "worker183" to ServiceProcess183::class.java,
            "worker184" to ServiceProcess184::class.java,             "worker185" to ServiceProcess185::class.java,
            "worker186" to ServiceProcess186::class.java,             "worker187" to ServiceProcess187::class.java,
            "worker188" to ServiceProcess188::class.java,             "worker189" to ServiceProcess189::class.java,
            "worker190" to ServiceProcess190::class.java,             "worker191" to ServiceProcess191::class.java,
            "worker192" to ServiceProcess192::class.java,             "worker193" to ServiceProcess193::class.java,
            "worker194" to ServiceProcess194::class.java,             "worker195" to ServiceProcess195::class.java,
            "worker196" to ServiceProcess196::class.java,             "worker197" to ServiceProcess197::class.java,
            "worker198" to ServiceProcess198::class.java,             "worker199" to ServiceProcess199::class.java,
            "worker200" to ServiceProcess200::class.java
        )
    }

    /**
     * inject() returns a lazy delegate, so the Koin lookup runs on the first access of this
     * property. That first access happens when the lazy block of oapProcessConfig runs. Koin must
     * be started with a definition for IUnitConfigManager by then. Otherwise the lookup throws at
     * that point, and the exception surfaces from the first resolveProcessClass call.
     */
    private val unitConfigManager: IUnitConfigManager by inject()
    /**
     * The lazy block runs at most once per instance. Kotlin's default lazy mode is synchronized,
     * so concurrent first reads still trigger a single query. Whatever the query returns is
     * cached, including null. If the first query yields null, every later resolveProcessClass call
     * skips the configuration step and uses the router or default path for the lifetime of the
     * instance. The property is public, so other code reading it sees the same cached object.
     */
    val oapProcessConfig by lazy { unitConfigManager.queryOapProcessConfig("oap_process_config") }

    /**
     * Returns the class to host the named unit by trying three sources in order: the configured
     * process name, router metadata, and the fixed default worker79. Every branch ends in a key
     * present in processClassMap. As a result, the result is never null with the table as shown,
     * even though the return type allows it. The method only looks things up and logs; it creates
     * no instance and starts no service.
     */
    fun resolveProcessClass(oapName: String): Class<*>? {
        // The first call on an instance is where the Koin lookup and the configuration query
        // actually happen. Any failure from either is thrown out of this method. Later calls just
        // read the cached value.
        val processUserConfig = oapProcessConfig
        // Finds the first list entry whose oapList contains oapName. If a name appears under more
        // than one entry, the earlier entry wins. Example: entries {processName "worker5", oapList
        // ["a","b"]} and {processName "worker9", oapList ["b"]} resolve "b" to "worker5". A null
        // configuration, a null list or no matching entry all leave processName null.
        val processName = processUserConfig?.oapProcessList?.firstOrNull { item ->
            item.oapList.contains(oapName)
        }?.processName

        // Unconfigured OAPs fall back to worker20 for LLM units and worker79 otherwise
        val serviceProcessClass = processName?.takeIf { it.isNotEmpty() && processClassMap.containsKey(it) }?.let {
            // takeIf rejects an empty name and any name missing from the table. So a configured
            // but unusable processName takes the same router path as a unit with no entry at all.
            // Because containsKey was checked first, this lookup is non-null and the elvis chain
            // below does not run. Example: "worker5" gives ServiceProcess5 directly.
            processClassMap[it]
        } ?: oapName.let {
            // Reached only when the configuration produced no usable name. The unit is looked up
            // by the same oapName through the router built on the application object. If the
            // router knows no unit by that name, the inner let yields null, and the trailing elvis
            // assigns the worker79 class.
            UnitRouter.getInstance(BaseApplication.getApplication()).getUnitByName(oapName)?.let { config ->
                if (config.isLLM) {
                    // isLLM is the only unit property this branch reads. Example: a unit "u" with
                    // no configuration entry, whose router metadata has isLLM true, resolves to
                    // ServiceProcess20. This is the only path by which an unconfigured unit can
                    // get a class other than ServiceProcess79.
                    processClassMap["worker20"]
                } else {
                    // A known non-LLM unit gets the same class as the final default used for units
                    // the router does not know. For non-LLM or unknown units the result is
                    // therefore ServiceProcess79 either way; the router lookup only changes the
                    // outcome for LLM units.
                    processClassMap["worker79"]
                }
            }
        } ?: processClassMap["worker79"]

        // Logs every call at info level under the tag ProcessConfigManager. processName is the raw
        // configured value, so it shows null when no entry matched. It also shows a name that
        // takeIf rejected, such as "worker300", next to the fallback class, which makes
        // misconfigured names visible in the log.
        LogUtil.i(
            "ProcessConfigManager",
            "oapName: $oapName, processName: $processName, serviceProcessClass: $serviceProcessClass"
        )

        // Returns the selected Class object as is. Instantiating or starting the process class is
        // left to the caller.
        return serviceProcessClass
    }
}
