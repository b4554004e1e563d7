/*
 * Runs RecordStore against a temporary folder. Records written and closed come back from the .rms
 * file, deleted ids are not reissued, the version grows with each change, and misuse throws the
 * matching exception.
 */
package javax.microedition.rms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import gowb.Platform;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordStoreTest {
    @TempDir
    Path pasta;

    @BeforeEach
    void save() {
        // Each test gets its own new TempDir, and pointing saveDir at it first keeps stores from
        // one test out of the others.
        Platform.saveDir = pasta;
    }

    @Test
    void registrosVoltamDoDiscoEIdsNaoSeRepetem() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("jogo 1", true);
        byte[] dados = {1, 2, 3};
        assertEquals(1, rs.addRecord(dados, 0, 3));
        dados[0] = 9;   // o registro guardou uma cópia
        // Ids start at 1 and go up by one. Offset 1 and length 2 store the bytes {2, 3} from the
        // changed array.
        assertEquals(2, rs.addRecord(dados, 1, 2));
        rs.deleteRecord(2);
        rs.setRecord(1, new byte[] {7}, 0, 1);
        rs.closeRecordStore();
        // The file name swaps the space for an underscore, while listRecordStores still reports
        // the name with the space.
        assertEquals(true, Files.exists(pasta.resolve("jogo_1.rms")));
        assertArrayEquals(new String[] {"jogo 1"}, RecordStore.listRecordStores());

        RecordStore de = RecordStore.openRecordStore("jogo 1", false);
        assertEquals(1, de.getNumRecords());
        assertArrayEquals(new byte[] {7}, de.getRecord(1));
        // The id counter survives the reload, so the next id is 3 even though only record 1
        // exists.
        assertEquals(3, de.addRecord(new byte[0], 0, 0));   // o 2 apagado não volta
        assertNull(de.getRecord(3));
        // Add, add, delete and set give 4 changes before the close; the add after reopening makes
        // 5.
        assertEquals(5, de.getVersion());   // uma por mudança, também depois de recarregar
        de.closeRecordStore();
    }

    @Test
    void errosDoRecordStore() throws Exception {
        assertThrows(RecordStoreNotFoundException.class, () -> RecordStore.openRecordStore("nada", false));
        RecordStore rs = RecordStore.openRecordStore("s", true);
        assertThrows(InvalidRecordIDException.class, () -> rs.getRecord(1));
        assertThrows(InvalidRecordIDException.class, () -> rs.setRecord(5, new byte[1], 0, 1));
        // A store can't be deleted while it is still open.
        assertThrows(RecordStoreException.class, () -> RecordStore.deleteRecordStore("s"));
        rs.closeRecordStore();
        assertThrows(RecordStoreNotOpenException.class, rs::getNumRecords);
        RecordStore.deleteRecordStore("s");
        assertThrows(RecordStoreNotFoundException.class, () -> RecordStore.deleteRecordStore("s"));
        Files.writeString(pasta.resolve("ruim.rms"), "x");
        // A file with unreadable contents makes the open fail even when creation is allowed,
        // instead of being replaced.
        assertThrows(RecordStoreException.class, () -> RecordStore.openRecordStore("ruim", true));
    }
}
