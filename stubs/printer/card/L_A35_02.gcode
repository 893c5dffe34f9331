; Stegosaurus - sample card file for the printer stand-in
M109 S200
G28
G1 Z0.3 F1000
G1 X5 Y5 E1.0 F1200
G1 X55 Y5 E4.0
G1 X55 Y20 E5.0
G1 X5 Y20 E8.0
G1 Z10 F1000
M104 S0
G28 X0 Y0
