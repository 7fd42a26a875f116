/*
 * Exercises the /marriage command tree on one shared TestServer: proposals and engagements,
 * partner actions, the shared chest, home and teleport, partner chat, divorce, priest ceremonies
 * and admin commands. Each test joins its own players, runs scripts through TestServer.run, then
 * checks the printed lines and, through s.data, the saved JSON files. The server starts with a
 * one-second home warmup and no teleport warmup. One test rewrites the TOML on disk and reloads
 * it, which changes teleport behavior for any test that runs after it on this server.
 */
package com.ralrenix.jakesessentials;

import static com.ralrenix.jakesessentials.TestServer.assertNotPrinted;
import static com.ralrenix.jakesessentials.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MarriageTest {
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        // The 1-second home warmup is what the "Teleporting in 1 seconds" line and the two-second
        // wait rely on. With a tp warmup of 0, the partner teleport happens at once.
        s = TestServer.start("[\"General - DisabledCommands\".Marriage]\nmarryHomeWarmupSeconds = 1\nmarryTpWarmupSeconds = 0\n");
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    @Test
    void statusSeenAndAnniversary() {
        // The first three commands run before the couple exists, so they print the single status
        // and "You are not married". After the force-marry, seen reports Ben online, and after Ben
        // leaves it reports him offline with a last-seen time.
        List<String> out = s.run("join Ann", "join Ben", "Ann: /marriage", "Ann: /marriage seen", "Ann: /marriage anniversary",
                "/marriage admin force-marry Ann Ben", "Ann: /marriage status", "Ann: /marriage anniversary", "Ann: /marriage seen",
                "leave Ben", "Ann: /marriage seen");
        assertPrinted(out, "[Ann] Status: Single");
        assertPrinted(out, "[Ann] You are not married.");
        assertPrinted(out, "[Ann] Status: Married");
        assertPrinted(out, "[Ann] Partner: Ben");
        // A force-marry records "Admin Override" as the priest.
        assertPrinted(out, "[Ann] Priest: Admin Override");
        // Just the prefix is checked, since the date text depends on when the test runs.
        assertPrinted(out, "[Ann] Married On: ");
        assertPrinted(out, "[Ann] Partner Ben is currently ONLINE!");
        assertPrinted(out, "[Ann] Partner Ben is OFFLINE (last seen ");
    }

    @Test
    void proposeRespondCancelAndToggle() throws Exception {
        // Proposing to oneself and to an unknown name both fail before the real proposal to Quin.
        // Rex then tries Quin, who is already engaged.
        List<String> out = s.run("join Pia", "join Quin", "join Rex", "Pia: /marriage propose Pia", "Pia: /marriage propose Nobody",
                "Pia: /marriage propose Quin", "Quin: /marriage respond proposal yes", "Quin: /marriage", "Rex: /marriage propose Quin");
        assertPrinted(out, "[Pia] You cannot propose to yourself!");
        assertPrinted(out, "[Pia] No player was found");
        assertPrinted(out, "[Pia] Marriage proposal sent to Quin!");
        // The proposal is one message whose lines follow a separator bar and are joined by
        // newlines. The clickable respond command prints as its own bracketed text.
        assertPrinted(out, "[Quin] ==================================================\nPia has sent you a marriage proposal!");
        assertPrinted(out, "[/marriage respond proposal yes]");
        assertPrinted(out, "[Pia] Congratulations! Quin accepted your proposal. You are now engaged!");
        assertPrinted(out, "[Quin] Status: Engaged to Pia");
        assertPrinted(out, "[Rex] Quin is already engaged to someone else.");

        // Cancelled while the partner is away: the notice waits for the next login.
        out = s.run("leave Pia", "Quin: /marriage engagement cancel", "Quin: /marriage engagement cancel", "join Pia");
        assertPrinted(out, "[Quin] Engagement with Pia has been cancelled.");
        assertPrinted(out, "[Quin] You are not currently engaged.");
        assertPrinted(out, "[Pia] Your engagement with Quin was cancelled.");

        // Toggling off blocks Pia's first proposal. After Rex toggles back on, he rejects the
        // second one, so his later yes finds no proposal.
        out = s.run("Rex: /marriage toggleproposals", "Pia: /marriage propose Rex", "Rex: /marriage toggleproposals",
                "Pia: /marriage propose Rex", "Rex: /marriage respond proposal no", "Rex: /marriage respond proposal yes");
        assertPrinted(out, "[Rex] Marriage proposals toggled to: DISABLED");
        assertPrinted(out, "[Pia] Rex has marriage proposals disabled.");
        assertPrinted(out, "[Rex] Marriage proposals toggled to: ENABLED");
        assertPrinted(out, "[Pia] Rex rejected your marriage proposal.");
        assertPrinted(out, "[Rex] You have no active marriage proposal.");
        // The saved engagements no longer mention Quin. With Rex's proposals enabled again, the
        // preferences file holds an empty list.
        assertFalse(s.data("engagements.json").contains("\"Quin\""));
        assertTrue(s.data("proposal_preferences.json").startsWith("[]"));

        // Two proposals out at once: the second yes finds the proposer engaged already.
        out = s.run("join Sal", "join Tad", "Sal: /marriage propose Tad", "Sal: /marriage propose Rex",
                "Tad: /marriage respond proposal yes", "Rex: /marriage respond proposal yes", "Rex: /marriage");
        assertPrinted(out, "[Rex] Sal is already engaged to someone else.");
        assertPrinted(out, "[Rex] Status: Single");
    }

    @Test
    void kissHugAndGift() {
        // The kiss fails before the force-marry. Lou hugs Kim while both are at the origin, then
        // moves to (30,-60,30), so Kim's hug fails on distance. Kim's first gift fails with an
        // empty hand and the second one sends the 5 diamonds.
        List<String> out = s.run("join Kim", "join Lou", "Kim: /marriage kiss", "/marriage admin force-marry Kim Lou",
                "Kim: /marriage kiss", "Lou: /marriage hug", "Lou move 30 -60 30", "Kim: /marriage hug", "Kim: /marriage gift",
                "/give Kim diamond 5", "Kim: /marriage gift", "Lou show", "Kim show");
        assertPrinted(out, "[Kim] You must be married to use this command.");
        // Lou is shown the 8 heart particles and the villager sound from the kiss. Kim is later
        // shown 5 hearts and a cat purr from Lou's hug.
        assertPrinted(out, "[Lou] (particles 8 minecraft:heart at 0 -59 0)");
        assertPrinted(out, "[Lou] (sound minecraft:entity.villager.yes at 0 -60 0)");
        assertPrinted(out, "[Kim] You kissed Lou!");
        assertPrinted(out, "[Lou] Kim kissed you!");
        assertPrinted(out, "[Kim] (particles 5 minecraft:heart at 0 -59 0)");
        assertPrinted(out, "[Kim] (sound minecraft:entity.cat.purr at 0 -60 0)");
        assertPrinted(out, "[Kim] Lou gave you a warm hug!");
        assertPrinted(out, "[Kim] You must be close to your partner to do that!");
        // The gift works although Lou is now at (30,-60,30), unlike the hug that just failed for
        // distance.
        assertPrinted(out, "[Kim] You must be holding an item in your hand to gift!");
        assertPrinted(out, "[Kim] Sent [5x diamond] to Lou!");
        assertPrinted(out, "[Lou] Received [5x diamond] from Kim!");
        // The whole held stack moves: Lou has the 5 diamonds in slot 0 and Kim's inventory is
        // empty.
        assertPrinted(out, "[Lou] show: inventory [0=5 diamond]");
        assertPrinted(out, "[Kim] show: inventory []");

        // Into a nearly full inventory: what fits moves, the rest stays with the sender.
        out = s.run("/give Lou dirt 2240", "/give Kim diamond 64", "Kim: /marriage gift", "Kim show", "Lou show");
        // Lou's slot 0 had room for 59 more diamonds, so 59 of the 64 move and the other 5 stay in
        // Kim's slot 0.
        assertPrinted(out, "[Kim] show: inventory [0=5 diamond]");
        assertPrinted(out, "[Lou] show: inventory [0=64 diamond");
    }

    @Test
    void sharedChestHomeAndTeleport() throws Exception {
        // The chest fails before the marriage. After it, Cid shift-clicks the stick from his
        // hotbar slot 54 into chest slot 0 and Dee sees it there. Cid's second open hits the chest
        // cooldown, and divorce is refused while the chest still holds the stick.
        List<String> out = s.run("join Cid", "join Dee", "Cid: /marriage chest", "/marriage admin force-marry Cid Dee",
                "/give Cid stick 1", "Cid: /marriage chest", "Cid click 54 shift", "Cid close", "Dee: /marriage chest", "Dee show",
                "Dee close", "Cid: /marriage chest", "Cid: /marriage divorce");
        assertPrinted(out, "[Cid] You must be married to use this command.");
        assertPrinted(out, "[Cid] (opened Marriage Chest: Cid & Dee)");
        assertPrinted(out, "[Dee] show: menu [0=1 stick]");
        assertPrinted(out, "[Cid] You must wait ");
        assertPrinted(out, "[Cid] Your shared marriage chest must be completely empty before divorcing!");
        // The chest contents are saved in marriages.json as item text inside an escaped JSON
        // string.
        assertTrue(s.data("marriages.json").contains("\"{id:\\\"minecraft:stick\\\",Count:1b}\""));

        // Home fails before sethome. The home is set at (10,-60,20), and Dee is told about it.
        // From (40,-60,40) the 1-second warmup runs and the wait covers it. The repeated home then
        // hits the cooldown.
        out = s.run("Cid: /marriage home", "Cid move 10 -60 20", "Cid: /marriage sethome", "Cid move 40 -60 40",
                "Cid: /marriage home", "wait 2", "Cid show", "Cid: /marriage home");
        assertPrinted(out, "[Cid] No shared marriage home set!");
        assertPrinted(out, "[Dee] Shared marriage home set at your current location!");
        assertPrinted(out, "[Cid] (action bar) Teleporting in 1 seconds... Don't move!");
        assertPrinted(out, "[Cid] Teleported to your shared marriage home!");
        assertPrinted(out, "[Cid] show: at 10.0 -60.0 20.0");
        assertPrinted(out, "[Cid] You must wait ");
        // The saved home carries the x coordinate 10.0.
        assertTrue(s.data("marriages.json").contains("\"x\": 10.0"));

        // Without acceptance the tp is immediate, so Dee lands on Cid at (10,-60,20). Her second
        // tp hits the cooldown.
        out = s.run("Dee: /marriage tp", "Dee show", "Dee: /marriage tp");
        assertPrinted(out, "[Dee] Teleported to partner Cid!");
        assertPrinted(out, "[Dee] show: at 10.0 -60.0 20.0");
        assertPrinted(out, "[Dee] You must wait ");

        // With acceptance required, the partner answers the request.
        Path toml = s.dir.resolve("config/JakesEssentials/jakesessentials.toml");
        // String.replace changes nothing unless the file holds that exact "= false" text, so this
        // depends on how the config is written to disk.
        Files.writeString(toml, Files.readString(toml).replace("marriageTpRequireAcceptance = false", "marriageTpRequireAcceptance = true"));
        // After the reload Cid moves to the origin and asks twice. Dee denies the first request
        // and accepts the second, and her extra yes finds no request. Cid ends at Dee's spot
        // (10,-60,20).
        out = s.run("/jakesessentials reload", "Cid move 0 -60 0", "Cid: /marriage tp", "Dee: /marriage respond tp no",
                "Cid: /marriage tp", "Dee: /marriage respond tp yes", "Dee: /marriage respond tp yes", "Cid show");
        assertPrinted(out, "[Cid] Teleport request sent to Dee.");
        assertPrinted(out, "[/marriage respond tp yes]");
        assertPrinted(out, "[Cid] Partner denied teleport request.");
        assertPrinted(out, "[Dee] Accepted partner teleport request.");
        assertPrinted(out, "[Dee] You have no active teleport requests.");
        assertPrinted(out, "[Cid] show: at 10.0 -60.0 20.0");
    }

    @Test
    void partnerChatAndDivorce() throws Exception {
        // Eve and Fay are force-married while Gus stays single, so Gus neither receives the
        // partner chat nor may use it.
        List<String> out = s.run("join Eve", "join Fay", "join Gus", "/marriage admin force-marry Eve Fay",
                "Eve: /marriage chat hello love", "Gus: /marriage chat hi", "Eve: /marriage divorce Gus", "Eve: /marriage divorce confirm",
                "Eve: /marriage divorce fay", "Eve: /marriage divorce cancel", "Eve: /marriage divorce cancel", "Eve: /marriage divorce",
                "Eve: /marriage divorce confirm", "Eve: /marriage chat still there", "Fay: /marriage");
        assertPrinted(out, "[Fay] [Marriage] Eve: hello love");
        assertPrinted(out, "[Eve] [Marriage] Eve: hello love");
        assertNotPrinted(out, "[Gus] [Marriage]");
        assertPrinted(out, "[Gus] You must be married to use partner chat.");
        // Divorce naming someone other than the partner is refused, and confirm before any request
        // finds nothing. The lower-case "fay" is accepted, since the cancel right after it reports
        // a cancelled request.
        assertPrinted(out, "[Eve] You are not married to 'Gus'! Your partner is Fay.");
        assertPrinted(out, "[Eve] No active divorce confirmation found or it has expired.");
        assertPrinted(out, "[Eve] ==================================================\nAre you sure you want to divorce Fay?");
        assertPrinted(out, "[/marriage divorce confirm]");
        assertPrinted(out, "[Eve] Divorce request cancelled.");
        assertPrinted(out, "[Eve] No active divorce confirmation to cancel.");
        assertPrinted(out, "[Eve] You have divorced Fay.");
        assertPrinted(out, "[Fay] You have divorced Eve.");
        // Both partners are told, and other online players such as Gus receive the announcement.
        assertPrinted(out, "[Gus] Eve and Fay have ended their marriage.");
        assertPrinted(out, "[Eve] You must be married to use partner chat.");
        assertPrinted(out, "[Fay] Status: Single");
        // The ended marriage is removed from marriages.json.
        assertFalse(s.data("marriages.json").contains("\"Eve\""));
    }

    @Test
    void priestCeremony() {
        // Rev is refused the priest list before /op and is listed online after it. Perform then
        // fails because the pair is not engaged, because it names Ivy twice, and because Jon is at
        // (50,-60,50). It succeeds once Jon is back at (2,-60,2).
        List<String> out = s.run("join Ivy", "join Jon", "join Nat", "join Oto", "join Rev", "Rev: /marriage priest list", "/op Rev",
                "Rev: /marriage priest list", "Rev: /marriage priest perform Ivy Jon", "Ivy: /marriage propose Jon",
                "Jon: /marriage respond proposal yes", "Rev: /marriage priest perform Ivy Ivy", "Jon move 50 -60 50",
                "Rev: /marriage priest perform Ivy Jon", "Jon move 2 -60 2", "Rev: /marriage priest perform Ivy Jon",
                "Ivy: /marriage respond ceremony yes", "Jon: /marriage respond ceremony yes", "Ivy: /marriage");
        // Before /op, the priest subcommand is rejected as an incorrect argument and not as an
        // unknown command.
        assertPrinted(out, "[Rev] Incorrect argument for command");
        assertPrinted(out, "[Rev] - Rev (Online)");
        assertPrinted(out, "[Rev] Ivy and Jon are not engaged to each other!");
        assertPrinted(out, "[Rev] Cannot marry a player to themselves!");
        assertPrinted(out, "[Rev] You must be near both players to perform the wedding ceremony.");
        // Bystanders such as Nat receive the ceremony broadcasts.
        assertPrinted(out, "[Nat] [Wedding] A wedding ceremony has begun between Ivy and Jon!");
        assertPrinted(out, "[Jon] ==================================================\n[Wedding] Do you take Ivy to be your lawfully wedded partner?");
        assertPrinted(out, "[/marriage respond ceremony yes]");
        assertPrinted(out, "[Nat] [Wedding] Ivy said I DO!");
        assertPrinted(out, "[Nat] [Wedding] Ivy and Jon are now officially MARRIED!");
        assertPrinted(out, "[Ivy] Priest: Rev");

        // Nat's no ends the ceremony, so Oto's yes afterwards finds no active ceremony and the
        // pair stay engaged.
        out = s.run("Nat: /marriage propose Oto", "Oto: /marriage respond proposal yes", "Rev: /marriage priest perform Nat Oto",
                "Nat: /marriage respond ceremony no", "Oto: /marriage respond ceremony yes", "Oto: /marriage");
        // Ivy, now a bystander, sees the refusal broadcast.
        assertPrinted(out, "[Ivy] [Wedding] Nat said I DO NOT.");
        assertPrinted(out, "[Oto] You are not in an active wedding ceremony.");
        assertPrinted(out, "[Oto] Status: Engaged to Nat");
    }

    @Test
    void adminCommandsAndOfflineNotices() {
        // Uma, who is not op, is rejected. Mod's force-marry of Uma to herself is refused and the
        // one with Val succeeds; he then checks statuses and opens the couple's chest by naming
        // Val, but cannot open one for himself. With Val offline, the first force-divorce succeeds
        // and the second finds no marriage.
        List<String> out = s.run("join Mod", "join Uma", "join Val", "/op Mod", "Uma: /marriage admin check Val",
                "Mod: /marriage admin force-marry Uma Uma", "Mod: /marriage admin force-marry Uma Val", "Mod: /marriage admin check Uma",
                "Mod: /marriage admin check Mod", "Mod: /marriage admin check Nobody", "Mod: /marriage admin chestsee Val", "Mod close",
                "Mod: /marriage admin chestsee Mod", "leave Val", "Mod: /marriage admin force-divorce Uma",
                "Mod: /marriage admin force-divorce Uma", "join Val");
        assertPrinted(out, "[Uma] Incorrect argument for command");
        assertPrinted(out, "[Mod] Cannot force marry a player to themselves!");
        assertPrinted(out, "[Mod] [Admin] Force-married Uma and Val.");
        assertPrinted(out, "[Mod] === Relationship Status for Uma ===\nStatus: Married\nPartner: Val\nPriest: Admin Override");
        assertPrinted(out, "[Mod] === Relationship Status for Mod ===\nStatus: Single");
        assertPrinted(out, "[Mod] Unknown player");
        assertPrinted(out, "[Mod] (opened Marriage Chest: Uma & Val)");
        assertPrinted(out, "[Mod] [Admin] Opened shared chest for couple Uma and Val.");
        assertPrinted(out, "[Mod] Player Mod is not married.");
        assertPrinted(out, "[Mod] [Admin] Force-divorced Uma and Val.");
        // Uma is online and her notice names Val. Val's notice, shown on rejoining, does not name
        // the partner.
        assertPrinted(out, "[Uma] [Admin Notice] Your marriage with Val was ended by a staff member.");
        assertPrinted(out, "[Mod] Player Uma is not currently married.");
        assertPrinted(out, "[Val] [Admin Notice] Your marriage was ended by a staff member.");
    }
}
