-- Schema and seed of assets/DBAlerta066.db (built by tools/build-resources.sh).
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('es_MX');

CREATE TABLE Usuarios (_id INTEGER, nombre TEXT, aPaterno TEXT, aMaterno TEXT, sexo TEXT, fechaNacimiento TEXT, idMunicipio INTEGER, telefono TEXT, correoPersonal TEXT, usuarioXMPP TEXT, contrasenaXMPP TEXT, conectadoXMPP INTEGER);

CREATE TABLE PerfilAlerta066 (_id INTEGER, idTipoSangre INTEGER, alergiaMedicamentos TEXT, alergiaAlimentos TEXT, padecimientos TEXT, medicamentos TEXT, infoAdicional TEXT);

CREATE TABLE ContactosAlerta066 (_id INTEGER, idUsuario INTEGER, nombre TEXT, aPaterno TEXT, aMaterno TEXT, parentesco INTEGER, fechaNacimiento TEXT, telefono TEXT, calle TEXT, numero TEXT, idTipoSangre INTEGER, idMunicipio INTEGER, referencias TEXT);

CREATE TABLE ContactosAlertaPersonal (_id INTEGER, idUsuario INTEGER, nombre TEXT, aPaterno TEXT, aMaterno TEXT, parentesco INTEGER);

CREATE TABLE Relaciones (_id INTEGER, nombre TEXT);
INSERT INTO Relaciones VALUES
 (1, 'PADRE'), (2, 'MADRE'), (3, 'HIJO(A)'), (4, 'HERMANO(A)'), (5, 'ESPOSO(A)'),
 (6, 'ABUELO(A)'), (7, 'NIETO(A)'), (8, 'TÍO(A)'), (9, 'SOBRINO(A)'), (10, 'PRIMO(A)'),
 (11, 'SUEGRO(A)'), (12, 'YERNO'), (13, 'NUERA'), (14, 'CUÑADO(A)'), (15, 'CONCUBINO(A)'),
 (16, 'AMIGO(A)'), (17, 'VECINO(A)'), (18, 'OTRO'), (19, 'COMPAÑERO(A) DE TRABAJO');

CREATE TABLE tipoSangre (_id INTEGER, nombre TEXT);
INSERT INTO tipoSangre VALUES
 (1, 'A+'), (2, 'A-'), (3, 'B+'), (4, 'B-'), (5, 'AB+'), (6, 'AB-'), (7, 'O+'), (8, 'O-'),
 (11, 'DESCONOCIDO');

CREATE TABLE Municipios (_id INTEGER, nombre TEXT, idEstado INTEGER, idRegion INTEGER);
INSERT INTO Municipios VALUES
 (1, 'MEXICALI', 2, 2), (2, 'TIJUANA', 2, 2), (3, 'ENSENADA', 2, 2), (4, 'TECATE', 2, 2),
 (5, 'ROSARITO', 2, 2);

CREATE TABLE Parametros (_id INTEGER, telefono TEXT);
INSERT INTO Parametros VALUES (1, '');

CREATE TABLE NumerosExtorsion (_id INTEGER, NUMERO TEXT, DELITO TEXT);
INSERT INTO NumerosExtorsion VALUES
 (1, '5500000001', 'EXTORSION TELEFONICA'),
 (2, '5500000002', 'SECUESTRO VIRTUAL'),
 (3, '3300000001', 'EXTORSION TELEFONICA'),
 (4, '8100000001', 'FRAUDE TELEFONICO'),
 (5, '6640000001', 'EXTORSION TELEFONICA'),
 (6, '6860000001', 'ENGAÑO TELEFONICO'),
 (7, '6460000001', 'EXTORSION TELEFONICA'),
 (8, '2220000001', 'SECUESTRO VIRTUAL'),
 (9, '7440000001', 'FRAUDE TELEFONICO'),
 (10, '9980000001', 'ENGAÑO TELEFONICO');
