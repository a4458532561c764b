package app.statemachine

import java.util.UUID

// The Datecs V2 reader's GATT service and its characteristics (ReaderStateMachine): TX takes the
// request containers, RX notifies the replies, PW notifies the power state ('0' off, '1' on), CN
// holds the wake-up value and takes the wake-up bytes. The first commit names them without values;
// these are the values the stand-in reader (stubs/servers/standin/reader/StandInGattReader) offers.
val serviceUuid: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
val txCharacteristicUuid: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
val rxCharacteristicUuid: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
val pwCharacteristicUuid: UUID = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e")
val cnCharacteristicUuid: UUID = UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca9e")
